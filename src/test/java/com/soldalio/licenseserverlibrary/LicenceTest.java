/*
 * Checks the licence check against the local Server, which refuses. VerificationManager.init
 * starts the check, the listener reports the error code, and the refusal is later stored as
 * ErrCode and ErrString joined by a space.
 */
package com.soldalio.licenseserverlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.Server;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /** Job 1: the start-up check sends the request, the licence host refuses, the refusal is stored and reported. */
    @Test
    public void startupCheckIsRefused() throws Exception {
        Server.start();
        // The listener puts 0 on success and the error code on failure, so a single poll shows
        // which callback ran.
        BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
        VerificationManager.init(RuntimeEnvironment.getApplication(), new VerificationManager.VerifyListener() {
            public void onVerifySuccess(String message) {
                errors.add(0);
            }

            public void onVerifyFailure(int errorCode, String message) {
                errors.add(errorCode);
            }
        });
        assertEquals(VerificationManager.VerifyError_ServerReject, (int) errors.poll(20, TimeUnit.SECONDS));
        // The licence is stored after the failure is reported, so the test polls for up to 5 s.
        for (int i = 0; i < 50 && VerificationManager.loadLicense() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("403 Refused", VerificationManager.loadLicense());
    }

    @Test
    public void processJsonReadsRefusedAndMalformedAnswers() {
        String[] r = new String[3];
        assertEquals(VerificationManager.VerifyConnect_Reject, processJSON("{\"ErrCode\":\"403\",\"ErrString\":\"Refused\"}", r));
        assertEquals("403 Refused", r[0]);
        // An answer that is not JSON counts as a connection failure with a fixed message.
        assertEquals(VerificationManager.VerifyConnect_Fail, processJSON("<html>", r));
        assertEquals("Unknown JSON error", r[0]);
    }

    static int processJSON(String answer, String[] result) {
        // processJSON is private, so it is called through reflection.
        return ReflectionHelpers.callStaticMethod(VerificationManager.class, "processJSON",
                ClassParameter.from(String.class, answer), ClassParameter.from(String[].class, result));
    }
}
