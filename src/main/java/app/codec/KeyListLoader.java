package app.codec;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KeyListLoader {
    private final SecureElementSessionManager sessionProvider;

    public KeyListLoader(SecureElementSessionManager sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    /**
     * Gets a list of all the keys being currently owned the device
     *
     * @return list of keys
     */
    public List<com.assaabloy.mobilekeys.api.MobileKey> listKeys() throws SessionException {
        return loadKeys(false);
    }

    /**
     * Gets a list of the keys, listing the ADFs with the second flag set
     *
     * @return list of keys
     */
    public List<MobileKey> listAllKeys() throws SessionException {
        return loadKeys(true);
    }

    private List<com.assaabloy.mobilekeys.api.MobileKey> loadKeys(boolean extendedInfo) throws SessionException {
        Session session = null;

        try {
            session = sessionProvider.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
            return toMobileKeys(fetchAdfMetadata(session, extendedInfo));

        } finally {
            if (session != null) {
                session.close();
            }
        }

    }

    private Map<Oid, Metadata> fetchAdfMetadata(Session session, boolean extendedInfo) {
        try {
            CommandResult list = session.execute(Commands.listAdf(true, extendedInfo));
            ResponseChecker.checkResponse(list, StringDecoder.decodeChars("", '4', '\u0002'));

            return (Map<Oid, Metadata>) list.responseData();

        } catch (SeosException e) {
            throw new SecureElementException(StringDecoder.decodeChars("", '\u00c9', '\u0003'), e);
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.UNKNOWN_ERROR, e);
        }
    }

    private List<com.assaabloy.mobilekeys.api.MobileKey> toMobileKeys(Map<Oid, Metadata> metadataResponse) {
        List<com.assaabloy.mobilekeys.api.MobileKey> mobileKeysList = new LinkedList<>();
        Set<Map.Entry<Oid, Metadata>> entrySet = metadataResponse.entrySet();

        for (Map.Entry<Oid, Metadata> entry : entrySet) {
            mobileKeysList.add(new com.assaabloy.mobilekeys.api.MobileKey(entry.getKey(), entry.getValue()));
        }
        return mobileKeysList;
    }

}
