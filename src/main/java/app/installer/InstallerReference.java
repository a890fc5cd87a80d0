/*
 * Bound reference to one of UpdateInstaller's steps, handed to retryUntilSuccess as its fetch or
 * parse function. Kinds 1 and 3 fetch a manifest url as text (UpdateInstaller.fetchText); kind 2
 * takes the car entry out of a parsed manifest (carFromManifest). The receiver is the installer the
 * reference was bound to.
 */
package app.installer;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class InstallerReference extends kotlin.jvm.internal.FunctionReferenceImpl implements Function1 {
    public final int kind;

    public InstallerReference(int arity, Object receiver, Class owner, String name, String signature, int kind) {
        super(arity, receiver, owner, name, signature, 0);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        UpdateInstaller installer = (UpdateInstaller) this.receiver;
        switch (this.kind) {
            case 2:
                return installer.carFromManifest((JSONObject) value);
            default:
                return UpdateInstaller.fetchText(installer, (String) value);
        }
    }
}
