/*
 * Checks DriverFirebaseRest's session handling against the stub server. A wrong password is
 * refused with its message. An expired access token is renewed through the stored refresh token
 * before a trip lookup. A refresh token the server does not accept ends in an AuthException coded
 * auth/session-expired. The steps share the torrelor_driver_session preferences, so they must run
 * in this order.
 */
package com.torrelor.driver;

import static com.torrelor.driver.StubFixture.context;
import static com.torrelor.driver.StubFixture.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriverFirebaseRestTest {
    @Test
    public void sessionIsRefreshedWhenExpiredAndRefusedWithoutOne() throws Exception {
        stub();
        // Before any sign-in there is no session, so even the first trip lookup must be refused as
        // expired.
        assertSessionExpired();
        try {
            DriverFirebaseRest.signIn(context(), "budi@torrelor.test", "salah");
            fail("a wrong password signs in");
        } catch (IOException refused) {
            assertEquals("Masuk gagal. Periksa e-mail dan kata sandi Driver.", refused.getMessage());
        }

        DriverFirebaseRest.signIn(context(), "budi@torrelor.test", "rahasia123");
        SharedPreferences session = context().getSharedPreferences("torrelor_driver_session", Context.MODE_PRIVATE);
        // An expires_at one second in the past forces the next call to refresh the token before it
        // asks for the trip.
        session.edit().putLong("expires_at", System.currentTimeMillis() - 1_000L).commit();
        assertEquals(3, DriverFirebaseRest.verifyClaimedTrip(context(), "SHP-001", "TRIP-7K2").stops.size());
        assertTrue("the refreshed token's expiry is kept", session.getLong("expires_at", 0L) > System.currentTimeMillis());
        try {
            DriverFirebaseRest.verifyClaimedTrip(context(), "SHP-404", "TRIP-7K2");
            fail("a missing shipment is confirmed");
        } catch (IOException refused) {
            assertEquals("Pengiriman tidak ditemukan. Periksa kembali ID pengiriman.", refused.getMessage());
        }

        // An expiry of 0 plus a refresh token the server does not know makes the refresh itself
        // fail, which must end the session.
        session.edit().putLong("expires_at", 0L).putString("refresh_token", "dicabut").commit();
        assertSessionExpired();
    }

    /**
     * Any other IOException becomes an AssertionError, so a network failure is not mistaken for
     * the expected refusal.
     */
    private static void assertSessionExpired() {
        try {
            DriverFirebaseRest.verifyClaimedTrip(context(), "SHP-001", "TRIP-7K2");
            fail("a call without a valid session goes through");
        } catch (DriverFirebaseRest.AuthException refused) {
            assertEquals("auth/session-expired", refused.code);
        } catch (IOException other) {
            throw new AssertionError(other);
        }
    }
}
