/*
 * Callback that receives the OneSignalManager once it reports ready.
 */
package se.jalbemex.wehunt.onesignal;

public interface OneSignalInitListener {

    public void ready(OneSignalManager manager);

}
