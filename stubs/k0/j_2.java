// Stand-in for the Play-services Task (com.google.android.gms.tasks.Task) under its obfuscated
// name: n() = isSuccessful, j() = getResult, c(listener) = addOnCompleteListener. Every task
// here is complete when made.
package k0;

public class j_2 {

    public interface Listener {
        void a(j_2 task);
    }

    public final Object result;
    public final Exception error;

    public j_2(Object result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public boolean n() {
        return error == null;
    }

    public Object j() {
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return result;
    }

    /**
     * The task is already complete, so the listener runs at once.
     */
    public j_2 c(Listener listener) {
        listener.a(this);
        return this;
    }
}
