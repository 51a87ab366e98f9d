package com.norratro.utils.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.utils.AesUtil;
import com.norratro.utils.service.UserPrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    private static final String KEY = "uowi3ujlsadf43fj";
    private final Context context = RuntimeEnvironment.getApplication();

    /** A value is stored AES-encrypted and Base64-encoded, and read back with its key only. */
    @Test
    public void storesEncryptedAndReadsBack() throws Exception {
        assertEquals(0, PreferenceStore.put(context, "iv_code", "ABC123", KEY));

        String raw = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("iv_code", "");
        assertFalse(raw.contains("ABC123"));
        assertEquals("ABC123", new String(AesUtil.decryptAes(Base64.decode(raw, Base64.DEFAULT), KEY.getBytes()), "UTF-8"));

        assertEquals("ABC123", PreferenceStore.get(context, "iv_code", KEY));
        assertEquals("", PreferenceStore.get(context, "iv_code", "0000000000000000"));
        assertEquals("", PreferenceStore.get(context, "absent", KEY));

        PreferenceStore.clear(context);
        assertEquals("", PreferenceStore.get(context, "iv_code", KEY));
    }

    /** A key type keeps its values in a store of its own ("ggee_" + type), which clear() leaves alone. */
    @Test
    public void keyTypeHasItsOwnStore() {
        PreferenceStore.putValue(context, "list", "1,2", "xxxxxxxxxxxxxxxx", "alarm");

        assertEquals("1,2", PreferenceStore.getValue(context, "list", "xxxxxxxxxxxxxxxx", "alarm"));
        assertEquals("", PreferenceStore.get(context, "list", "xxxxxxxxxxxxxxxx"));
        PreferenceStore.clear(context);
        assertEquals("1,2", PreferenceStore.getEncryptedString(context, "list", "xxxxxxxxxxxxxxxx", "alarm"));
    }

    /** The user info the ticket page stores (UserPrefStore) is what the ticket POST data reads (QueryParams). */
    @Test
    public void userInfoReachesTheTicketPostData() {
        PackageResource.getInstance().setApplicaionContext(context);
        UserPrefStore store = new UserPrefStore("/");
        store.put("lsik", "session-1", store.getDefaultKey());
        store.put("email", "a@example.com", "REPLACE_WITH_KEY");

        ServiceManager.getInstance().set(ServiceManager.TICKET_JAPAN);
        assertEquals("sessionId=session-1",
                ServiceManager.getInstance().getTicketAddPostData(new Intent(), "/old/root/data"));

        store.put("lsik", "", store.getDefaultKey());
        assertEquals("email=a@example.com",
                ServiceManager.getInstance().getTicketAddPostData(new Intent(), "/old/root/data"));
    }
}
