/* Stands in for the valvadex agent's API: marks a class that only holds woven inner classes and is never loaded in place of the original. */
package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SkipLoad {
}
