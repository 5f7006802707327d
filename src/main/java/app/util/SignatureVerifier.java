/*
 * Checks the running app's identity: verifySignature hashes each signing certificate of the app's
 * own package with SHA-1, Base64-encodes the digest and compares it with one fixed expected
 * string. From API 28 it reads SigningInfo and requires every signer to match; on earlier versions
 * it reads the signatures array and accepts any one match. The other methods return the package
 * name, whether the recorded installer is one of two listed packages, and whether InfoUtilities
 * reports an emulator or pre-launch test device.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.welteza.deviceinfo.Utilities.InfoUtilities;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class SignatureVerifier{
    /**
     * Singleton created in the static block; the methods are static and do not use it.
     */
    public static final SignatureVerifier instance;

    // Returns 0 when the app is signed with the expected certificate, 1 otherwise
    public static final int verifySignature(Context context) {
        try {
            PackageInfo packageInfo = null;
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    // The flag matches the API branch below: GET_SIGNATURES fills
                    // packageInfo.signatures before P, and GET_SIGNING_CERTIFICATES fills
                    // signingInfo from P on; with a null context or package manager, packageInfo
                    // stays null and the result is 1.
                    packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? PackageManager.GET_SIGNATURES :
                                PackageManager.GET_SIGNING_CERTIFICATES);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Signature[] signingCertificateHistory;
                List<String> digestList = new ArrayList<>();
                if (packageInfo != null) {
                    try {
                        // With several signers, getApkContentsSigners gives the current signers;
                        // with one, getSigningCertificateHistory also includes earlier
                        // certificates after key rotation, and each of those must match as well.
                        if (packageInfo.signingInfo.hasMultipleSigners()) {
                            signingCertificateHistory =
                                packageInfo.signingInfo.getApkContentsSigners();
                        } else {
                            signingCertificateHistory =
                                packageInfo.signingInfo.getSigningCertificateHistory();
                        }
                    } catch (Exception e) {
                        // An empty array gives an empty digest list, which leads to a result of 1.
                        signingCertificateHistory = new Signature[0];
                    }
                    int signatureLength = signingCertificateHistory.length;
                    int index = 0;
                    while (index < signatureLength) {
                        Signature signature = signingCertificateHistory[index];
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                        messageDigest.update(signature.toByteArray());
                        try {
                            // Base64.DEFAULT ends the text with a newline, which the trim removes
                            // before comparison; if this step fails the digest is skipped, and the
                            // finally still advances the index.
                            digestList.add(StringsKt.trim(Base64.encodeToString(messageDigest.digest(),Base64.DEFAULT)).toString());
                        } catch (Exception exception) {
                        } finally {
                            index++;
                        }
                    }
                    List<String> contentList = new ArrayList<>();
                    contentList.add("sKiSsSXNfYZomfACQX2UWWuHCP8=");
                    // With no digests there is nothing to match, so the result is 1.
                    if (digestList.size() <= 0) {
                        return 1;
                    }
                    // Every signer digest has to be a known one
                    for (String digest : digestList) {
                        if (!contentList.contains(digest)) {
                            return 1;
                        }
                    }
                    // After the previous loop every digest is known and the list is not empty, so
                    // this returns 0 on its first entry.
                    for (String digest : digestList) {
                        if (contentList.contains(digest)) {
                            return 0;
                        }
                    }
                }
                return 1;
            }
            else {
                Log.e("Signature1", "Below P Block");
                    if (packageInfo != null) {
                        Signature[] signatures = packageInfo.signatures;
                        Intrinsics.checkNotNullExpressionValue(signatures, "packageInfo.signatures");
                        // Before P, the loop returns 0 on the first matching signature, so one
                        // match is enough even if other signatures differ.
                        int signatureLength = signatures.length;
                        int i = 0;
                        while (i < signatureLength) {
                            Signature currentSignature = signatures[i];
                            i++;
                            currentSignature.toByteArray();
                            MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                            messageDigest.update(currentSignature.toByteArray());
                            String tempcurrentSignature = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
                            Intrinsics.checkNotNullExpressionValue(tempcurrentSignature, "tempcurrentSignature");
                            // Trim leading and trailing whitespace (chars <= ' ')
                            int startIndex = 0;
                            int endIndex = tempcurrentSignature.length() - 1;
                            boolean startFound = false;
                            while (startIndex <= endIndex) {
                                // Scans from the front until a char above space, then from the
                                // back; for "ab=\n", start stays 0, end drops from 3 to 2 and the
                                // substring is "ab="; an all-whitespace string gives an empty
                                // result.
                                int startChar = tempcurrentSignature.charAt(!startFound ? startIndex : endIndex);
                                boolean match = Intrinsics.compare(startChar, 32) <= 0;
                                if (!startFound) {
                                    if (!match)
                                        startFound = true;
                                    else
                                        startIndex++;
                                } else {
                                    if (!match)
                                        break;
                                    endIndex--;
                                }
                            }
                            tempcurrentSignature = tempcurrentSignature.subSequence(startIndex, endIndex + 1).
                                    toString();
                            if (tempcurrentSignature.equals("sKiSsSXNfYZomfACQX2UWWuHCP8=")) {
                                return 0;
                            }
                        }
                    }
            }
        }
        catch (Exception e) {
        }
        // Reached on any exception, on a null packageInfo, or when no signature matches before P.
        return 1;
    }

    public static final String getPackageNameSafe(Context context) {
        String currentPackageName;
        try {
            String packageName = null;
            if (context != null) {
                packageName = context.getPackageName();
            }
            // String.valueOf turns a null name from a null context into the text "null"; an
            // exception gives a single space instead.
            currentPackageName= String.valueOf(packageName);
        }catch (Exception exception){
            currentPackageName = " ";
        }
        return currentPackageName;
    }

    public static final boolean isInstalledFromStore(Context context) {
        String packageName;
        boolean validatedFlag = false;
        // Accepted installer names, compared ignoring case.
        List<String> stringsInstallers = new ArrayList<>();
        stringsInstallers.add("com.android.vending");
        stringsInstallers.add("com.google.android.feedback");

        try {
            // getInstallerPackageName returns null when no installer is recorded; null and empty
            // both lead to false.
            packageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception exception) {
            packageName = "";
        }

        try {
            if (packageName == null || packageName.isEmpty()) {
                validatedFlag = false;
            } else if (stringsInstallers.size() > 0) {
                int index = 0;
                // Returns true on the first case-insensitive match and false once the last entry
                // has been tried; with two entries and no match, index goes 0 then 1, and
                // currentIndex 2 > 1 ends the loop.
                while (true) {
                    int currentIndex = index + 1;
                    if (StringsKt.equals(stringsInstallers.get(index), packageName, false)) {
                        validatedFlag = true;
                        break;
                    } else {
                        if (currentIndex > stringsInstallers.size() - 1) {
                            validatedFlag= false;
                            break;
                        }
                        index = currentIndex;
                    }
                }
            } else {
                validatedFlag = false;
            }
        } catch (Exception exception) {
            validatedFlag = false;
        }
        return validatedFlag;
    }

    public static final boolean isEmulatorOrTestDevice(Context context) {
        // The test device check runs only when isEmulator returns false, because ||
        // short-circuits; nothing here catches exceptions, so a failure in either check reaches
        // the caller.
        return (InfoUtilities.INSTANCE.isEmulator() || InfoUtilities.INSTANCE.
                isTestDevicePreLaunchReport(context));
    }

    /**
     * Private constructor; the only instance comes from the static block.
     */
    private SignatureVerifier() {
    }
    static {
        instance = new SignatureVerifier();
    }
}
