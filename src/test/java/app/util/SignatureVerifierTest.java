/*
 * Checks SignatureVerifier against Robolectric's package manager. The installer recorded for the
 * app's own package decides isInstalledFromStore. getPackageNameSafe returns the context's package
 * name, or the text null for a null context. verifySignature returns 1 both for a null context and
 * for a certificate it does not recognise.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** Job 14: the installer, package-name and signature checks. */
@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager pm = context.getPackageManager();

    @Test
    @SuppressWarnings("deprecation")
    public void onlyTheListedStoresCountAsInstallers() {
        // No installer is recorded at first, and that counts as not installed from a store.
        assertFalse(SignatureVerifier.isInstalledFromStore(context));
        pm.setInstallerPackageName(context.getPackageName(), "com.android.vending");
        assertTrue(SignatureVerifier.isInstalledFromStore(context));
        pm.setInstallerPackageName(context.getPackageName(), "com.google.android.feedback");
        assertTrue(SignatureVerifier.isInstalledFromStore(context));
        // An installer name outside the accepted ones is refused, even after an accepted name was
        // set.
        pm.setInstallerPackageName(context.getPackageName(), "com.example.sideloader");
        assertFalse(SignatureVerifier.isInstalledFromStore(context));
    }

    @Test
    public void packageNameIsReadSafely() {
        assertEquals("com.welteza.deviceinfo", SignatureVerifier.getPackageNameSafe(context));
        assertEquals("null", SignatureVerifier.getPackageNameSafe(null));
    }

    @Test
    public void verifySignatureRefusesUnknownOrMissingCertificates() {
        assertEquals(1, SignatureVerifier.verifySignature(null));
        // The signing info is built through Robolectric and placed in the package manager's
        // package info, so verifySignature reads this arbitrary certificate.
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature("0102030405")});
        shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signingInfo;
        assertEquals(1, SignatureVerifier.verifySignature(context));
    }
}
