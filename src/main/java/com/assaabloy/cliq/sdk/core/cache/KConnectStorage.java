package com.assaabloy.cliq.sdk.core.cache;

import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.stg.android.util.ByteUtil;

import java.util.Locale;

/**
 * The KConnectStorage class is responsible for the cache storage in the KConnect domain.
 * It is used to interact with the storage.
 *
 */
public class KConnectStorage
{
    private static final String CACHE_ID = "KConnectStorage";

    /**
     * Fields are aaCode, trimmed MKS name, function code, gr and uid.
     */
    private static final String CACHE_KEY = CACHE_ID + ".%d:%s:%d:%d:%d";

    private final CliqCache cache;

    public KConnectStorage(CliqCache cache)
    {
        this.cache = cache;
    }

    public CliqAesKey get(CliqIdentity identity)
    {
        final String data = this.cache.getData(identityKey(identity));
        // Null both when nothing is stored and when the stored text is not valid base64.
        return data == null ? null : decodeKey(data);
    }

    public void put(CliqIdentity identity, CliqAesKey key)
    {
        cache.setData(identityKey(identity), encodeKey(key));
    }

    public void remove(CliqIdentity identity)
    {
        cache.removeData(identityKey(identity));
    }

    /**
     * The cache key is constructed using a String format representation of the {@code CliqIdentity}
     * {@code [CACHE_ID].[aaCode]:[mksName]:[functionCode]:[gr]:[uid]}<br>
     * i.e. KConnectStorage.20:MYSYSTEM:64:1:200<br>
     */
    static String identityKey(CliqIdentity identity)
    {
        // Locale.ROOT keeps the digits ASCII whatever the device locale, so keys stay stable. The
        // function code is a signed byte: MOBILE_PD gives 39, but PD (0xA1) gives -95. Since the
        // name is trimmed, "MYSYSTEM" plus padding gives KConnectStorage.20:MYSYSTEM:39:1:200.
        return String.format(Locale.ROOT, CACHE_KEY,
                identity.getAaCode(),
                identity.getMksName().toTrimmedString(),
                identity.getFunctionCode().toByte(),
                identity.getGr(),
                identity.getUid());
    }

    /* real key -> base64 */
    private static String encodeKey(final CliqAesKey key)
    {
        return ByteUtil.bytesToBase64(key.toBytes());
    }

    /* base 64 -> real key */
    private static CliqAesKey decodeKey(final String key)
    {
        byte[] data;
        try
        {
            data = ByteUtil.base64ToBytes(key);
        }
        catch (IllegalArgumentException e)
        {
            // not valid base64
            return null;
        }

        return CliqAesKey.fromBytes(data);
    }
}
