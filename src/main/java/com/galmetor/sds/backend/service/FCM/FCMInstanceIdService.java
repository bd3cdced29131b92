/*
 * Handles Firebase instance ID token refresh callbacks by asking the shared FirebaseInstanceId for
 * the current token.
 */
package com.galmetor.sds.backend.service.FCM;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();
    }

}
