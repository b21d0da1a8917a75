/*
 * Stand-in (stubs/) for the support library's RenderScript, which no registry serves: only the
 * members the app calls, each handing on to the framework's android.renderscript.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private final android.renderscript.ScriptIntrinsicBlur script;

    private ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur script) {
        this.script = script;
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur.create(rs.rs, e.element));
    }

    public void setRadius(float radius) {
        script.setRadius(radius);
    }

    public void setInput(Allocation in) {
        script.setInput(in.allocation);
    }

    public void forEach(Allocation out) {
        script.forEach(out.allocation);
    }
}
