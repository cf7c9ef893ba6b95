// Stand-in for Google's push service, which can't be reached here: a Robolectric shadow of
// FirebaseMessaging whose getToken() answers with a registration token that it issues itself, a
// fresh random one, kept until reset. It sits in FirebaseMessaging's package, in Java, only to name
// the package-private types of the constructor that it replaces.
package com.google.firebase.messaging;

import com.google.android.datatransport.TransportFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.inject.Provider;
import java.util.UUID;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FirebaseMessaging.class)
public class PushService {
    private static FirebaseMessaging instance;
    private static String token;

    // No FirebaseApp, installation or RPC client behind it.
    @Implementation
    protected void __constructor__(FirebaseApp app, FirebaseInstanceIdInternal iid,
            Provider<TransportFactory> transport, Subscriber subscriber, Metadata metadata,
            GmsRpc rpc, Executor taskExecutor, Executor initExecutor, Executor fileExecutor) {}

    @Implementation
    protected static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = ReflectionHelpers.callConstructor(FirebaseMessaging.class,
                ClassParameter.from(FirebaseApp.class, null),
                ClassParameter.from(FirebaseInstanceIdInternal.class, null),
                ClassParameter.from(Provider.class, null),
                ClassParameter.from(Subscriber.class, null),
                ClassParameter.from(Metadata.class, null),
                ClassParameter.from(GmsRpc.class, null),
                ClassParameter.from(Executor.class, null),
                ClassParameter.from(Executor.class, null),
                ClassParameter.from(Executor.class, null));
        }
        return instance;
    }

    @Implementation
    protected Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return Tasks.forResult(token);
    }

    @Resetter
    public static void reset() {
        instance = null;
        token = null;
    }
}
