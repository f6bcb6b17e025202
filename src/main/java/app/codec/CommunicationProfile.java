package app.codec;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

public class CommunicationProfile implements ProfileSettings {

    public static final short COMPANY_ID = 302;
    public static final byte DEFAULT_VERSION = 0;

    private static final byte FLAG_OPENING = (byte) 0x40;
    private static final byte[] RESERVED = new byte[]{0, 0, 0};
    private static final byte MASK_HIGH = (byte) 0xf0;
    private static final byte MASK_LOW = (byte) 0x0f;
    private static final int LENGTH_FIELD = 4;
    private static final byte FLAG_REVERSE = (byte) 0x40;
    private static final byte FLAG_NOT_LOCKED = (byte) 0x80;
    private static final byte FLAG_EXTENDED = 0x10;
    private static final int TYPE_V1 = 1;
    private final byte profileVersion;
    private final boolean secureFlag;
    private final boolean reverseFlag;
    private final boolean lockedFlag;
    private final byte[] payload;
    private final String deviceName;
    private Set<OpeningType> openingTypes;
    private RssiConfiguration rssiConfig;

    public CommunicationProfile(byte profileVersion, int rssiBle, int rssiIble, int rssiBleDoor, int rssiBleIfe, boolean secure, boolean reverse, boolean locked, byte[] payload, String deviceName, Set<OpeningType> openingTypes) {
        this.profileVersion = profileVersion;
        this.secureFlag = secure;
        this.reverseFlag = reverse;
        this.lockedFlag = locked;
        this.payload = payload;
        this.deviceName = deviceName;
        this.openingTypes = openingTypes;
        rssiConfig = new RssiConfiguration(rssiBle, rssiIble, rssiBleDoor, rssiBleIfe);
    }

    public static UUID deriveUuid(String prefix, int suffix) {
        return deriveUuidCore(prefix, suffix);
    }

    public static UUID deriveUuidWithSuffix(String base, int word) {
        return deriveUuidCore(base, word);
    }

    public static UUID deriveUuidWithPrefix(String base, int word) {
        return deriveUuidCore(base, word);
    }

    public static byte[] encodeOpeningTypes(Set<OpeningType> opening, int value) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte mask = 0;
        for (OpeningType type : opening) {
            mask |= type.supportedBitMask();
        }
        bos.write((MASK_HIGH & 0x10) | (MASK_LOW & 0x02));
        bos.write(mask);
        bos.write(value);
        return bos.toByteArray();
    }

    public static byte[] encodeProfile(Set<OpeningType> openingTypes, int rssiBle, int rssiIble, int rssiBleDoor, int rssiBleIfe, boolean secure, boolean locked, boolean reverse, boolean extended, int extendedSize, int extendedCard) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int length = secure ? 21 : 20;
        byte flags = 0;
        if (!locked) {
            flags |= FLAG_NOT_LOCKED;
        }
        if (reverse) {
            flags |= FLAG_REVERSE;
        }
        if (extended) {
            flags |= FLAG_EXTENDED;
            length += 6;
        }
        for (OpeningType type : openingTypes) {
            flags |= type.supportedBitMask();
        }
        bos.write(length);
        bos.write(flags);
        bos.write(rssiBle);
        bos.write(rssiIble);
        bos.write(rssiBleDoor);

        if (secure) {
            bos.write(rssiBleIfe);
        }
        if (extended) {
            for (byte a : emptyBytes(extendedSize)) {
                bos.write(a);
            }
            bos.write((extendedCard >> 8) & 0xff);
            bos.write(extendedCard & 0xff);
        }
        return bos.toByteArray();
    }

    private static byte[] emptyBytes(int length) {
        return new byte[length];
    }

    public boolean supportsOpeningType(OpeningType type) {
        return openingTypes.contains(type);
    }

    public Set<OpeningType> getOpeningTypes() {
        return Collections.unmodifiableSet(openingTypes);
    }

    public byte getRawVersion() {
        return profileVersion;
    }

    public CommunicationProfileVersion getCommunicationProfileVersion() {
        if (profileVersion == TYPE_V1) {
            return CommunicationProfileVersion.V1;
        } else if (profileVersion == DEFAULT_VERSION) {
            return CommunicationProfileVersion.V0;
        } else {
            return CommunicationProfileVersion.V1NA;
        }
    }

    public boolean isSecure() {
        return secureFlag;
    }

    public boolean isReverse() {
        return reverseFlag;
    }

    public boolean isLocked() {
        return lockedFlag;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public byte[] getPayload() {
        return payload;
    }

    public RssiConfiguration getRssiConfiguration() {
        return rssiConfig;
    }

    public static CommunicationProfile parse(ByteBuffer buffer, Short id, CommunicationProfile unavailable) {
        CommunicationProfile communicationProfile;
        try {
            if (id != COMPANY_ID) {
                communicationProfile = unavailable;
            } else {
                byte lengthAndVersion = (byte) (buffer.get() & 0xff);
                byte version = (byte) ((lengthAndVersion & MASK_HIGH) >>> 4);
                if (version != TYPE_V1) {
                    communicationProfile = unavailable;
                } else {
                    ByteBuffer duplicate = buffer.slice();
                    int bodyLength = Math.min(duplicate.limit(), (byte) (lengthAndVersion & MASK_LOW));
                    duplicate.limit(bodyLength);
                    buffer.position(buffer.position() + bodyLength);
                    byte[] byteArray = new byte[buffer.remaining()];
                    buffer.get(byteArray);
                    communicationProfile = parseBody(duplicate, version, byteArray);
                }
            }
            return communicationProfile;
        } catch (Exception e) {
        }
        return unavailable;

    }

    private static UUID deriveUuidCore(String prefix, Integer suffix) {
        UUID template = UUID.fromString(prefix + HexUtils.toHex(RESERVED));
        long lowerBits = template.getLeastSignificantBits() | suffix.intValue();
        return new UUID(template.getMostSignificantBits(), lowerBits);
    }

    private static CommunicationProfile parseBody(ByteBuffer buffer, byte profileVersion, byte[] payload) {
        Set<OpeningType> openingTypes = EnumSet.noneOf(OpeningType.class);
        byte flags = buffer.get();
        boolean reverse = (flags & FLAG_REVERSE) != 0;
        boolean locked = (flags & FLAG_NOT_LOCKED) == 0;
        OpeningType[] values = OpeningType.values();
        for (int length = values.length, index = 0; index < length; ++index) {
            OpeningType openingType = values[index];
            if ((flags & openingType.supportedBitMask()) != 0) {
                openingTypes.add(openingType);
            }
        }

        byte rssiBle = buffer.get();
        byte rssiIble = 0;
        byte rssiBleDoor = 0;
        byte rssiIfe = -75;  // used when the profile omits this value
        if (buffer.hasRemaining()) {
            rssiIble = buffer.get();
        }
        if (buffer.hasRemaining()) {
            rssiBleDoor = buffer.get();
        }
        if (buffer.hasRemaining()) {
            rssiIfe = buffer.get();
        }
        buffer.hasRemaining();
        return new CommunicationProfile(profileVersion, rssiBle, rssiIble, rssiBleDoor, rssiIfe, false, reverse, locked, payload, null, openingTypes);
    }

    private static String formatId(ByteBuffer buffer) {
        try {
            byte b1 = buffer.get();
            byte b2 = buffer.get();
            byte b3 = buffer.get();
            byte b4 = buffer.get();
            short s1 = buffer.getShort();
            return String.format(StringDecoder.decodeExtended("", '\u00c3', '\u00a0', '\u0001'), unsignedByteToString(b4), unsignedByteToString(b3), unsignedByteToString(b2), unsignedByteToString(b1), unsignedShortToString(s1));
        } catch (Exception e) {
            return null;
        }
    }

    private static String unsignedByteToString(byte b) {
        return String.valueOf(b & 255);
    }

    private static String unsignedShortToString(short s) {
        return String.valueOf(s & 65535);
    }
}
