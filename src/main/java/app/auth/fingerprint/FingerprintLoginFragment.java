/*
 * Fragment that either asks a first-time user whether to enable fingerprint login, or registers an
 * EC signing key in the Android Keystore and asks for a fingerprint to unlock it. onCreate reads
 * the arguments and takes one of two paths. On the first-time path, a dialog stores the choice in
 * "AppPrefs" and moves to FullLoginActivity or MenuCenterActivity. On the other path,
 * startRegistration builds the key and messageToSign, createSignature prepares a Signature, and
 * showBiometricPrompt wraps it in a CryptoObject. The success callback signs messageToSign and
 * opens MenuCenterActivity. Both paths end with showCredentialsFragment adding LoginFragment.
 */
package app.auth.fingerprint;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.session.AppUtils;

import com.psapp_g2.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.MenuCenterActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;
import java.util.concurrent.Executor;

public class FingerprintLoginFragment extends Fragment {
    private final static String TAG = FingerprintLoginFragment.class.getName();
    /**
     * Set once when the class loads, so every instance in one process shares this alias, and a new
     * process gets a new alias.
     */
    private static final String keyName = UUID.randomUUID().toString();
    String userName;
    String password;
    Boolean firstTimeFlag;
    /**
     * Written by startRegistration before the prompt is shown, and read later in
     * onAuthenticationSucceeded, so it must be set before authentication completes.
     */
    private String messageToSign;

    /**
     * Posts each callback to the main looper, so the Toast and startActivity calls in the
     * authentication callback run on the UI thread.
     */
    private static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());
        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
    /**
     * Creates a P-256 key pair inside AndroidKeyStore under keyName, limited to signing. The
     * private key can only sign after the user authenticates, which is why signing goes through
     * the biometric prompt. SHA-256 is among the allowed digests, matching the SHA256withECDSA
     * used in createSignature.
     */
    private KeyPair generateKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator keyPairGenerator;

        keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                keyName,
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                .setUserAuthenticationRequired(true);
        // setInvalidatedByBiometricEnrollment exists only from API 24. From then on, enrolling a
        // new fingerprint permanently invalidates this key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(true);
        }
        KeyGenParameterSpec keySpec = builder.build();
        keyPairGenerator.initialize(keySpec);
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * Returns null when no entry exists under keyName. Otherwise it pairs the public key, taken
     * from the certificate the keystore stores, with the private key handle.
     */
    private KeyPair loadKeyPair() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore;
        PublicKey publicKey;
        PrivateKey privateKey;
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before any alias can be queried.
        keyStore.load(null);
        KeyPair keyPair=null;
        if (keyStore.containsAlias(keyName)) {
            publicKey = keyStore.getCertificate(keyName).getPublicKey();
            // Keystore keys have no password, hence null. The returned object is a handle; the key
            // material stays in the keystore.
            privateKey = (PrivateKey) keyStore.getKey(keyName, null);
            keyPair = new KeyPair(publicKey, privateKey);
        }
        return keyPair;
    }

    /**
     * initSign succeeds without authentication. Only update and sign are blocked until the user
     * authenticates through the prompt carrying this Signature. Returns null if loadKeyPair finds
     * no key.
     */
    private Signature createSignature() throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyPair keyPair = loadKeyPair();
        if(keyPair!=null) {
            Signature signature;
            signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(keyPair.getPrivate());
            return signature;
        }
        else
            return null;
    }

    /**
     * Records consent and clears the first-time flag; apply writes in the background. It then
     * closes the host activity and starts FullLoginActivity.
     */
    private void onFingerprintAccepted(SharedPreferences.Editor editor, DialogInterface dialog, int which) {
        editor.putBoolean("consentimientoUsarHuella", true);
        editor.putBoolean("primeraVezHuella",false);
        editor.apply();
        dialog.dismiss();
        requireActivity().finish();
        startActivity(new Intent(getActivity(), FullLoginActivity.class));
    }

    /**
     * Records refusal and clears the first-time flag. CLEAR_TASK with NEW_TASK makes
     * MenuCenterActivity the only activity in a fresh task.
     */
    private void onFingerprintDeclined(SharedPreferences.Editor editor, DialogInterface dialog, int which) {
        editor.putBoolean("consentimientoUsarHuella", false);
        editor.putBoolean("primeraVezHuella",false);
        editor.apply();
        requireActivity().finish();
        Intent intent= new Intent(getContext(),MenuCenterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * When biometrics are unavailable, it only shows a toast and no key is created. Any failure
     * while generating the key or preparing the signature is rethrown unchecked, so onCreate fails
     * with it.
     */
    private void startRegistration(){
        if(AppUtils.isBiometricAvailable(requireContext())){
            Log.i(TAG,"Try registration");
            Signature signature;
            try{
                KeyPair keypair = generateKeyPair();
                PublicKey publicKey=keypair.getPublic();
                byte[] publicKeyBytes=publicKey.getEncoded();
                // Example shape of the result: messageToSign becomes "<Base64 public key>:<UUID
                // alias>:12345".
                String key= Base64.encodeToString(publicKeyBytes, Base64.URL_SAFE);
                String message="12345";
                // public key, key alias and message, colon separated
                messageToSign = key + ":" + keyName + ":" + message;
                signature=createSignature();
            }
            catch (Exception e){
                throw new RuntimeException(e);
            }
            // Called outside the try, with whatever createSignature returned, including null.
            showBiometricPrompt(signature);
        }
        else{
            Toast.makeText(requireActivity(),"Cannot use biometric",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a prompt with title, description and a cancel button, delivering callbacks through a
     * new main-thread executor. If signature is null, the prompt is built but never shown.
     */
    private void showBiometricPrompt(Signature signature) {
        BiometricPrompt.AuthenticationCallback authCallback = createAuthCallback();

        BiometricPrompt biometricPrompt = new BiometricPrompt(FingerprintLoginFragment.this, createExecutor(),authCallback);

        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setDescription(getString(R.string.texto_huella))
                        .setTitle(getString(R.string.autenticacion))
                        .setNegativeButtonText(getString(R.string.cancelar))
                        .build();

        if (signature != null) {
            Log.i(TAG,"Show biometric prompt");
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(signature));
        }
    }

    /**
     * Called at the end of every onCreate, whichever path ran.
     */
    public void showCredentialsFragment(){
        FragmentManager fragmentManager=requireActivity().getSupportFragmentManager();
        LoginFragment loginFragment=new LoginFragment();
        // Added to the login container beside this fragment (which keeps the dialog and the prompt), tagged so it can be looked up again.
        fragmentManager.beginTransaction().add(R.id.logincontainer,loginFragment,"credenciales").commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments carry "user", "password" and "primeravez". The defaults are an empty string
        // for the first two and false for the flag.
        Bundle datos = this.getArguments();
        if (datos != null) {
            userName=datos.getString("user","");
            password=datos.getString("password","");
            firstTimeFlag=datos.getBoolean("primeravez",false);
        }

        // Unboxes the Boolean firstTimeFlag, which is only set when arguments were present.
        if(firstTimeFlag){
            SharedPreferences sharedPreferences= requireContext().getSharedPreferences("AppPrefs",Context.MODE_PRIVATE);
            // One editor is shared by both button handlers. The dialog cannot be cancelled, so the
            // user must pick one of the two buttons to leave it.
            SharedPreferences.Editor editor= sharedPreferences.edit();
            new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.autenticacion))
                    .setMessage(getString(R.string.pregunta_activar_huella))
                    .setIcon(R.drawable.ic_fingerprint_40px)
                    .setPositiveButton(getString(R.string.Si), (dialog, which) -> onFingerprintAccepted(editor, dialog, which))
                    .setNegativeButton(getString(R.string.No), (dialog, which) -> onFingerprintDeclined(editor, dialog, which))
                    .setCancelable(false)
                    .show();
        }
        else{
            startRegistration();
        }
        // Runs right after the dialog or prompt is started, not after the user answers it.
        showCredentialsFragment();
    }

    /**
     * Builds the callback used by showBiometricPrompt. Each method runs on the main thread through
     * MainThreadExecutor.
     */
    private BiometricPrompt.AuthenticationCallback createAuthCallback() {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Covers cancellation via the negative button as well as hardware or lockout
                // errors; the platform's message is shown to the user.
                Log.e(TAG,"Error code: "+ errorCode + "error String: "+ errString);
                Toast.makeText(requireContext(), errString, Toast.LENGTH_LONG).show();
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                Log.i(TAG,"onAuthenticationSucceeded");
                super.onAuthenticationSucceeded(result);
                // Signing proceeds only when the result carries a Signature. That holds only when
                // authenticate was called with a CryptoObject, as showBiometricPrompt does.
                if (result.getCryptoObject() != null
                        && result.getCryptoObject().getSignature() != null) {
                    Signature signature;
                    try {
                        signature = result.getCryptoObject().getSignature();
                        // The Signature is usable only now, after authentication has unlocked the
                        // key. getBytes uses the platform default charset.
                        signature.update(messageToSign.getBytes());
                        // SHA256withECDSA hashes the message and returns a DER-encoded ECDSA
                        // signature. It is URL-safe Base64 encoded only for the log.
                        byte[] signatureBytes = signature.sign();
                        String base64Signature = Base64.encodeToString(signatureBytes, Base64.URL_SAFE);
                        Log.i(TAG,"Message: "+ messageToSign);
                        Log.i(TAG,"Signature (Base64 Encoded): "+ base64Signature);
                        // Closes the host activity, then opens MenuCenterActivity as the root of a
                        // new task, as the decline path does.
                        requireActivity().finish();
                        Intent intent = new Intent(requireContext(), MenuCenterActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                        requireContext().startActivity(intent);

                    } catch (SignatureException e) {
                        throw new RuntimeException(e);
                    }
                }
                else {
                    Toast.makeText(requireContext(), "Something wrong", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        };
    }

    /**
     * A new executor for each prompt. Each one wraps a Handler on the main looper.
     */
    private Executor createExecutor() {
        return new MainThreadExecutor();
    }

}
