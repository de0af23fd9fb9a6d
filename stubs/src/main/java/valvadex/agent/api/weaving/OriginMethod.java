/* Stands in for the valvadex agent's API: the weaving replaces each call with a call of the original method body. */
package valvadex.agent.api.weaving;

public class OriginMethod {
    private OriginMethod() {
    }

    public static Object call() {
        throw new IllegalStateException("OriginMethod.call() runs only in a woven class");
    }
}
