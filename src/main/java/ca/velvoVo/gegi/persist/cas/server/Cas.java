/*
 * Static entry points that get a BaseLdap from a new Guice injector on every call. valide checks a
 * CAS service ticket before loading the user, and the other two methods pass lookups straight to
 * BaseLdap.
 */
package ca.velvoVo.gegi.persist.cas.server;

import ca.velvoVo.gegi.persist.cas.share.Usager;

import com.google.inject.Guice;
import com.google.inject.Injector;

import edu.yale.its.tp.cas.client.ServiceTicketValidator;

import java.util.List;

public class Cas {

	/**
	 * Validates the ticket against casUrl plus /serviceValidate for casService. On success it
	 * loads the user that the validator reports from the directory. Returns null when validation
	 * fails or any exception is thrown.
	 */
	public static Usager valide(String casUrl,String casService,String ticket) {	
		Injector injector = Guice.createInjector(new BaseModule());
		BaseLdap ldap = injector.getInstance(BaseLdap.class);
		
		ServiceTicketValidator ticketValidator = new ServiceTicketValidator();
		ticketValidator.setCasValidateUrl(casUrl+"/serviceValidate");
		ticketValidator.setService(casService);
		ticketValidator.setServiceTicket(ticket);
		try {
			ticketValidator.validate();
			if (ticketValidator.isAuthenticationSuccesful()) {
				String cip = ticketValidator.getUser();
				return ldap.getUsager(cip);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return null;
	}
	
	public static List<String> getUsagers(String groupe) {		
		Injector injector = Guice.createInjector(new BaseModule());
		BaseLdap ldap = injector.getInstance(BaseLdap.class);
		return ldap.getUsagers(groupe);
	}

	public static Usager getUsager(String cip) {
		Injector injector = Guice.createInjector(new BaseModule());
		BaseLdap ldap = injector.getInstance(BaseLdap.class);
		return ldap.getUsager(cip);
	}
	
}
