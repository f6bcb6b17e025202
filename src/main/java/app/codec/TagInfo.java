package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class TagInfo {

    public static final SeosTag defaultTag = new SeosTag(0xff01);
    public static final TagInfo UNSET = new TagInfo(1, null, -1);

    private final String serialNumber;
    private final int counter;
    private final int protocolVersion;

    public TagInfo(int protocolVersion, String serialNumber, int counter) {
        this.protocolVersion = protocolVersion;
        this.serialNumber = serialNumber;
        this.counter = counter;
    }

    public static TagInfo parse(byte[] data) {
        try {
            ASN1InputStream asn1InputStream = new ASN1InputStream(data);
            ASN1Sequence asn1seq = (ASN1Sequence) asn1InputStream.readObject();
            Enumeration<?> e = asn1seq.getObjects();

            ASN1Integer versionItem = (ASN1Integer) e.nextElement();
            int version = versionItem.getValue().intValue();

            if (version != 1) {
                throw new ApiException(InternalErrorCode.INTERNAL_ERROR, StringDecoder.decodeChars("", '{', '\u0003') + version);
            }

            ASN1Integer serialNumberItem = (ASN1Integer) (e.nextElement());
            ASN1Integer counterItem = (ASN1Integer) (e.nextElement());

            return new TagInfo(version, String.valueOf(serialNumberItem.getPositiveValue()), counterItem.getPositiveValue().intValue());
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e, StringDecoder.decodeChars("", 'A', '\0'));
        }
    }

    public boolean isValid() {
        return this != UNSET;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getCounter() {
        return counter;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }
}
