/*
 * Guice module with no bindings, so injectors built from it create BaseLdap through its
 * no-argument constructor.
 */
package ca.velvoVo.gegi.persist.cas.server;

import com.google.inject.AbstractModule;

public class BaseModule extends AbstractModule {

	@Override
	protected void configure() {

	}
}
