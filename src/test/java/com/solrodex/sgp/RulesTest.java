/*
 * Checks the plain rules other code builds on, without Host or the server: DeviceUser
 * construction, owner and registration query strings, price splitting, form encoding, template
 * expansion from string resources, SgpUtility's native file store and account file, and the user
 * agent. Every test works on the Robolectric application directly, so the files here are written
 * to its storage.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrodex.sgp.billing.SgpReceiptMaker;
import com.solrodex.sgp.common.QueryStrings;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.LinkedHashMap;

/** The rules the jobs rest on, and the native file store of SgpUtility. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final SgpApplication app = (SgpApplication) RuntimeEnvironment.getApplication();

    @Test
    public void deviceUserNeedsAnAndroidIdAndKeepsOnlyGivenFields() throws Exception {
        // Fields missing from the JSON read back as empty strings, and the status passed in is
        // kept as given.
        DeviceUser user = new DeviceUser(new JSONObject("{\"androidId\":\"a1\",\"appId\":\"g\",\"authCode\":\"X9\"}"), 200);
        assertEquals("X9", user.getAuthCode());
        assertEquals("", user.getTermId());
        assertEquals(Integer.valueOf(200), user.getStatus());
        // Null arguments read back as empty strings, so an appId of null gives "".
        DeviceUser empty = new DeviceUser("a1", null, "", null, "", null, 0);
        assertEquals("", empty.getAppId());
        try {
            // JSON without an androidId throws JSONException.
            new DeviceUser(new JSONObject("{\"appId\":\"g\"}"), 200);
            throw new AssertionError("no androidId accepted");
        } catch (JSONException expected) {
        }
        try {
            // An empty androidId is refused as well; any exception type passes.
            new DeviceUser("", "g", "t", "a", "", "", 0);
            throw new AssertionError("empty androidId accepted");
        } catch (Exception expected) {
        }
    }

    @Test
    public void ownerQueriesCarryOwnerTermAndMarket() {
        // The third argument is a prefix, and null means no prefix.
        assertEquals("?opensocial_owner_id=A&sgp_term_id=T&sgp_market_type=2", QueryStrings.buildOwnerQuery("A", "T", "?"));
        assertEquals("opensocial_owner_id=A&sgp_term_id=T&sgp_market_type=2", QueryStrings.buildOwnerQuery("A", "T", null));
        assertEquals(QueryStrings.buildOwnerQuery("A", "T", "?"), QueryStrings.buildOwnerUrlQuery("A", "T"));
        // With a null auth code, authCode is left out of the registration params entirely.
        String params = QueryStrings.buildRegistrationParams("reg", null, "T");
        assertTrue(params.contains("registrationId=reg") && params.contains("termId=T") && params.contains("marketType=2"));
        assertFalse(params.contains("authCode"));
    }

    @Test
    public void pricesSplitIntoUnitAndAmount() {
        // The unit is whatever surrounds the number, either a leading symbol or a trailing code,
        // with spaces trimmed and grouping commas dropped. For example, "€1,234.5" gives the unit
        // "€" and the amount "1234.5".
        assertArrayEquals(new String[] {"¥", "1220"}, SgpReceiptMaker.makePrice("¥1,220"));
        assertArrayEquals(new String[] {"USD", "0.99"}, SgpReceiptMaker.makePrice(" 0.99 USD "));
        assertArrayEquals(new String[] {"€", "1234.5"}, SgpReceiptMaker.makePrice("€1,234.5"));
        // With no digits the amount is "0", and null input gives null.
        assertEquals("0", SgpReceiptMaker.makePrice("free")[1]);
        assertNull(SgpReceiptMaker.makePrice(null));
    }

    @Test
    public void formQueriesAreEncodedAndKeepKeysWithoutValue() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("termId", null);
        params.put("googleId", "ken@gmail.com");
        params.put("name", "a b&c");
        // A null value writes the bare key, values are form-encoded ("@" becomes %40, a space +,
        // "&" %26), and pairs follow the map's insertion order.
        assertEquals("termId&googleId=ken%40gmail.com&name=a+b%26c", AccountApi.buildQuery(params));
    }

    @Test
    public void templatesTakeTheirKeysFromStringResources() {
        ResourceConfig config = app.getResourceConfig();
        // Every {KEY} is replaced by the string resource of that name, including repeats; text
        // without braces comes back unchanged.
        assertEquals("http://127.0.0.1:18080/game/top", config.formatTemplate("{GS_URL}{GS_TOP_PATH}"));
        assertEquals("go http://127.0.0.1:18080/ now", config.formatTemplate("go {GS_URL} now"));
        assertEquals("a http://127.0.0.1:18080/ b http://127.0.0.1:18080/ c", config.formatTemplate("a {GS_URL} b {GS_URL} c"));
        assertEquals("plain", config.formatTemplate("plain"));
    }

    @Test
    public void nativeStoreKeepsFilesInBothAreasAndForgetsDeletedOnes() throws Exception {
        // The private (false) and shared (true) areas run the same write, read and delete cycle.
        // Writes and deletes return 0 here, and reading an absent file gives null.
        for (boolean shared : new boolean[] {false, true}) {
            assertNull(SgpUtility.readFile(app, "note.txt", shared));
            // The shared content holds a newline, so multi-line text must round-trip intact.
            assertEquals(0, SgpUtility.writeFile(app, "note.txt", shared, shared ? "shared\nline" : "private"));
            assertEquals(shared ? "shared\nline" : "private", SgpUtility.readFile(app, "note.txt", shared));
            assertEquals(0, SgpUtility.deleteFile(app, "note.txt", shared));
            assertNull(SgpUtility.readFile(app, "note.txt", shared));
        }
    }

    @Test
    public void accountFileKeepsTermIdAndAuthInfo() throws Exception {
        SgpUtility.setTermId(app, "Term0001");
        // Before any auth info is saved, the first slot is "" and the other two are null, even
        // though a term id is already set.
        assertArrayEquals(new String[] {"", null, null}, SgpUtility.readAuthInfo(app));
        SgpUtility.saveAuthInfo(app, "Auth0001", "ken@gmail.com", "fb1");
        assertEquals("Term0001", SgpUtility.getTermId(app));
        assertArrayEquals(new String[] {"Auth0001", "ken@gmail.com", "fb1"}, SgpUtility.readAuthInfo(app));
        // Changing the term id leaves the saved auth info in place.
        SgpUtility.setTermId(app, "Term0002");
        assertEquals("Term0002", SgpUtility.getTermId(app));
        assertEquals("Auth0001", SgpUtility.readAuthInfo(app)[0]);
        // The auth code must not appear in any log line.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("Auth0001")));
    }

    @Test
    public void userAgentNamesAppAndDeviceAndEndsWithTheBuild() {
        String ua = SgpUtility.getUserAgentWithBuild(app, 42);
        // The agent starts with the package name and version 1.0.0 and ends with the build number
        // passed in.
        assertTrue(ua, ua.startsWith(app.getPackageName() + "/1.0.0 (Android "));
        assertTrue(ua.endsWith(" Build:42"));
        assertFalse(SgpUtility.isNt(app));
    }
}
