/* Stand-in for HoloEverywhere's @Addons (not served by any registry): names the addons an activity uses. */
package org.holoeverywhere.addon;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Addons {
	Class<?>[] value();
}
