/*
 * Base for one class rewrite. className names the class to match against the JVM's internal name,
 * visitor wraps the next ClassVisitor, and the optional listener learns whether the pass
 * succeeded.
 */
package net.melsanex.wailt.inject.transform;

import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.repack.org.objectweb.asm.ClassVisitor;

public abstract class VisitorTransformer {
    
    @Nullable
    public Listener listener;

    public abstract String className();

    public abstract ClassVisitor visitor(ClassVisitor delegate);

    public final void onApplied() {
        if (listener != null) {
            listener.onApplied();
        }
    }

    public final void onFailure() {
        if (listener != null) {
            listener.onFailure();
        }
    }

    public interface Listener {

        void onApplied();

        void onFailure();
    }
}
