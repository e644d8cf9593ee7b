/*
 * Checks that the rules in /validator-rules.xml, applied by Apache Commons Validator to the
 * "contact" form, accept or reject a bean's five string properties as expected. For each contact,
 * passing() builds a fresh Validator, validates the bean and lists the rule names that ran and
 * passed, walking the properties and then the rules in fixed order. The test compares that list
 * for four sample contacts.
 */
package com.att.sales.framework.util;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.apache.commons.validator.Validator;
import org.apache.commons.validator.ValidatorResources;
import org.apache.commons.validator.ValidatorResult;
import org.apache.commons.validator.ValidatorResults;
import org.junit.Test;

public class BeanValidatorUtilTest {

	/**
	 * Immutable bean under test. Commons Validator reads its values through the public getters, so
	 * a property without a getter could not be validated.
	 */
	public static class Contact {
		private final String code;
		private final String emails;
		private final String name;
		private final String nick;
		private final String alias;

		Contact(String code, String emails, String name, String nick, String alias) {
			this.code = code;
			this.emails = emails;
			this.name = name;
			this.nick = nick;
			this.alias = alias;
		}

		public String getCode() {
			return code;
		}

		public String getEmails() {
			return emails;
		}

		public String getName() {
			return name;
		}

		public String getNick() {
			return nick;
		}

		public String getAlias() {
			return alias;
		}
	}

	/** Names the rules that pass, in the order of the form's fields. */
	private String passing(Contact contact) throws Exception {
		// The stream is closed when the block ends, after ValidatorResources has finished parsing
		// it.
		try (InputStream rules = getClass().getResourceAsStream("/validator-rules.xml")) {
			Validator validator = new Validator(new ValidatorResources(rules), "contact");
			// BEAN_PARAM is the parameter under which the validation routines find the object
			// whose properties they check.
			validator.setParameter(Validator.BEAN_PARAM, contact);
			ValidatorResults results = validator.validate();
			StringBuilder passing = new StringBuilder();
			for (String property : new String[] { "code", "emails", "name", "nick", "alias" }) {
				// The result is used without a null check, so each of these five properties must
				// be a field of the contact form in the rules file.
				ValidatorResult result = results.getValidatorResult(property);
				for (String rule : new String[] { "regex", "email", "required", "maxLength", "minLength" }) {
					// A rule is named only if it ran for this property and passed; a failed rule,
					// or one not run, adds nothing.
					if (result.containsAction(rule) && result.isValid(rule)) {
						passing.append(rule).append(' ');
					}
				}
			}
			// Trim drops the space left after the last name; if nothing passed, the result is "".
			return passing.toString().trim();
		}
	}

	@Test
	public void rulesRunThroughCommonsValidator() throws Exception {
		String all = "regex email required maxLength minLength";
		assertEquals(all, passing(new Contact("ABC", "a@mail.example.com,b@mail.example.com", "Ann", "ann", "annie")));
		// Blank or null values and a list holding one bad address leave only regex passing.
		assertEquals("regex", passing(new Contact("", "a@mail.example.com,not-an-email", " ", null, null)));
		assertEquals("email required", passing(new Contact("abc", "a@mail.example.com", "Ann", "annabelle", "an")));
		// A null emails value still lets all five rules pass.
		assertEquals(all, passing(new Contact("ABC", null, "Ann", "ann", "annie")));
	}
}
