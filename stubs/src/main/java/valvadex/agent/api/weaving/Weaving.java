/* Stands in for the valvadex agent's API: marks a class whose methods are woven into the class of the same name. */
package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Weaving {
}
