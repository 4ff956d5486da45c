/*
 * Runs a JavaScript snippet with Rhino. It wraps the snippet as the body of a function named
 * jsFunction, declares a global log through Rhino's Packages object, and calls that function with
 * one argument. The first character of the trimmed snippet is dropped, and the rest must complete
 * the declaration begun by the function header line.
 */
package com.telrenor.gisagri.utils;

import android.support.annotation.Nullable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class JavaScriptHelper {
    /**
     * Context entered for the current call of getResultFromJS; Rhino binds it to the calling
     * thread until end exits it.
     */
    private Context rhino = null;

    private void init() {
        this.rhino = Context.enter();
    }

    /**
     * A null or empty objectName names the parameter "execution". Returns Rhino's raw result, or
     * null after printing the stack trace of any exception. The finally block always exits the
     * context that init entered.
     */
    public Object getResultFromJS(String javaScript, Object object, @Nullable String objectName) {
        this.init();
        String varName = (objectName == null || objectName.equals("")) ? "execution" : objectName;
        Object[] functionParams = new Object[]{object };

        // Level -1 runs scripts in Rhino's interpreted mode instead of compiling them to classes.
        rhino.setOptimizationLevel(-1);
        try {
            Scriptable scope = rhino.initStandardObjects();
            String rhinoLog = "var log = Packages.io.vec.ScriptAPI.log;";
            String code = "function jsFunction(" + varName + ")\n";
            code += javaScript.trim().substring(1);
            rhino.evaluateString(scope, rhinoLog + code, "ScriptAPI", 1, null);
            Function function = (Function) scope.get("jsFunction", scope);
            Object result = function.call(rhino, scope, scope, functionParams);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.end();
        }
        return null;
    }

    /**
     * Always passes the string "javaScriptParam" as the execution argument and converts the result
     * with Context.toString. Returns null when no function named jsFunction is defined. Exceptions
     * reach the caller, but the context is still exited.
     */
    public String getJs(String javaScriptCode) {
        String result = null;
        Object[] params = new Object[]{"javaScriptParam"};
        Context rhino = Context.enter();

        rhino.setOptimizationLevel(-1);
        try {
            Scriptable scope = rhino.initStandardObjects();
            String varName = "execution";
            String rhinoLog = "var log = Packages.io.vec.ScriptAPI.log;";
            String code = "function jsFunction(" + varName + ")\n";
            code += javaScriptCode.trim().substring(1);
            rhino.evaluateString(scope, rhinoLog + code, "ScriptAPI", 1, null);
            Function jsFunction;
            Object obj = scope.get("jsFunction", scope);
            if (!(obj instanceof Function)) {
                return result;
            } else {
                jsFunction = (Function) obj;

                Object jsResult = jsFunction.call(rhino, scope, scope, params);

                result = Context.toString(jsResult);
            }

        } finally {
            Context.exit();
        }
        return result;
    }

    private void end() {
        Context.exit();
    }
}
