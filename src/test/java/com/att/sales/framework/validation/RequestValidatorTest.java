/*
 * Tests RequestValidator.validatePojo on an Account bean whose fields are annotated with required,
 * allowed-value, pattern and conditional rules. The bean holds a nested Line and a list of Lines.
 * detail() flattens the returned Status into "status messageCode description" for the first
 * message and clears ServiceMetaData, so each check sees only the metadata added since the
 * previous one. Conditional rules read their filter values either from a bean field named by class
 * and field, as ACCOUNT + ".tier", or from ServiceMetaData keys such as X-ATT-ClientId and REGION.
 */
package com.att.sales.framework.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.att.sales.framework.model.Message;
import com.att.sales.framework.model.ServiceMetaData;
import com.att.sales.framework.model.Status;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

public class RequestValidatorTest {

	/**
	 * The binary name, with $, that Class.getName gives for this nested class. Expressions name
	 * the tier field through it.
	 */
	private static final String ACCOUNT = "com.att.sales.framework.validation.RequestValidatorTest$Account";

	/** Fields are not private: accessors made for the test would be walked as methods. */
	public static class Line {
		@APIFieldProperty(required = true)
		String sku;

		/**
		 * Starts with ["A"]. Adding "C" breaks the allowed values.
		 */
		@APIFieldProperty(allowableValues = "A,B")
		ArrayList<String> codes = new ArrayList<String>(Arrays.asList("A"));

		/**
		 * Date and Timestamp elements here, and the Date field below, leave the result at 200.
		 */
		ArrayList<Date> dates = new ArrayList<Date>();

		Date shipped = new Date(0);

		public String getSku() {
			return sku;
		}

		public ArrayList<Date> getDates() {
			return dates;
		}

		public Date getShipped() {
			return shipped;
		}

		public ArrayList<String> getCodes() {
			return codes;
		}
	}

	/**
	 * The defaults make a new Account valid: name, id and zip are set, and a null tier passes its
	 * allowed-values check.
	 */
	public static class Account {
		@APIFieldProperty(required = true)
		String name = "n";

		@APIFieldProperty(required = true)
		String id = "1";

		@APIFieldProperty(allowableValues = "GOLD,SILVER")
		String tier;

		@APIFieldProperty(required = true, expression = "[0-9]{5}")
		String zip = "12345";

		Line line;

		ArrayList<Line> lines = new ArrayList<Line>();

		/**
		 * Manager is required only when tier is GOLD.
		 */
		@APIFieldExpression(validateNull = "{'filterType': '" + ACCOUNT + ".tier','filterValue': 'GOLD','required': true}")
		String manager;

		/**
		 * Required only when the request metadata has X-ATT-ClientId set to PARTNER.
		 */
		@APIFieldExpression(validateNull = "{'filterType': 'X-ATT-ClientId','filterValue': 'PARTNER','required': true}")
		String partnerCode;

		/**
		 * AND: required only when tier is SILVER and REGION is EU.
		 */
		@APIFieldMultiExpression(validateNull = "{'filterType1': '" + ACCOUNT + ".tier','filterValue1': 'SILVER',"
				+ "'filterType2': 'REGION','filterValue2': 'EU','condition': 'AND','required': true}")
		String vatId;

		/**
		 * OR: required when tier is GOLD or REGION is US. This is why GOLD accounts below also set
		 * taxId.
		 */
		@APIFieldMultiExpression(validateNull = "{'filterType1': '" + ACCOUNT + ".tier','filterValue1': 'GOLD',"
				+ "'filterType2': 'REGION','filterValue2': 'US','condition': 'OR','required': true}")
		String taxId;

		public String getName() {
			return name;
		}

		public String getId() {
			return id;
		}

		public String getTier() {
			return tier;
		}

		public String getZip() {
			return zip;
		}

		public Line getLine() {
			return line;
		}

		public ArrayList<Line> getLines() {
			return lines;
		}

		public String getManager() {
			return manager;
		}

		public String getPartnerCode() {
			return partnerCode;
		}

		public String getVatId() {
			return vatId;
		}

		public String getTaxId() {
			return taxId;
		}
	}

	private final RequestValidator validator = new RequestValidator();

	@After
	public void clearMetaData() {
		ServiceMetaData.getThreadLocal().remove();
	}

	/** Validates against the metadata set so far, then clears it as the end of a request does. */
	private String detail(Account account) throws Exception {
		Status status = validator.validatePojo(account);
		ServiceMetaData.getThreadLocal().remove();
		// Only the first message is read, and one is expected even on success (M00000).
		Message message = status.getMessages().get(0);
		return status.getCode() + " " + message.getCode() + " " + message.getDetailedDescription();
	}

	@Test
	public void validatePojoReportsMissingFieldsAndInvalidValues() throws Exception {
		Account account = new Account();
		assertEquals("200 M00000 REQUEST_COMPLETED_SUCCESSFULLY", detail(account));

		account.name = "";
		// An empty name counts as missing. The message puts two spaces after the capitalised field
		// name.
		assertEquals("400 M9999 Name  is missing in the request.", detail(account));

		account.id = null;
		String twoMissing = detail(account);
		// With two missing fields the message turns plural. Their order is not checked, so only
		// "Id" is looked for.
		assertTrue(twoMissing, twoMissing.endsWith("  are missing in the request.") && twoMissing.contains("Id"));

		account = new Account();
		account.tier = "PLATINUM";
		assertEquals("400 M9999 The value PLATINUM is not allowed for the field tier. Allowable values for the field tier are GOLD,SILVER.",
				detail(account));

		account = new Account();
		account.zip = "12";
		assertEquals("400 M9999 The value 12 is not allowed for the field zip.Value for the field zip should match with [0-9]{5}. ",
				detail(account));
	}

	@Test
	public void validatePojoWalksNestedObjectsAndListElements() throws Exception {
		Account account = new Account();
		account.line = new Line();
		// A nested object is checked too: its null required sku is reported.
		assertEquals("400 M9999 Sku  is missing in the request.", detail(account));

		account = new Account();
		Line line = new Line();
		line.sku = "s";
		line.codes.add("C");
		account.lines.add(line);
		// Each element of a list is validated as well.
		assertEquals("400 M9999 The value C is not allowed for the field codes. Allowable values for the field codes are A,B.",
				detail(account));

		line.codes.remove("C");
		line.dates.add(new Date(0));
		line.dates.add(new Timestamp(0));
		assertEquals("200", detail(account).substring(0, 3));
	}

	@Test
	public void expressionsRequireAFieldOnlyWhenTheirFilterMatches() throws Exception {
		Account account = new Account();
		account.tier = "GOLD";
		account.taxId = "t";
		assertEquals("400 M9999 Manager  is missing in the request.", detail(account));
		account.manager = "m";
		assertEquals("200", detail(account).substring(0, 3));

		ServiceMetaData.add(Collections.<String, Object>singletonMap("X-ATT-ClientId", "PARTNER"));
		// The account already has GOLD tier, a manager and a taxId, so the partner rule is the
		// only failure.
		assertEquals("400 M9999 PartnerCode  is missing in the request.", detail(account));
	}

	@Test
	public void multiExpressionsJoinTheirFiltersWithAndOr() throws Exception {
		Account account = new Account();
		account.tier = "SILVER";
		// SILVER alone is not enough for the AND rule: REGION is still absent.
		assertEquals("200", detail(account).substring(0, 3));
		ServiceMetaData.add(Collections.<String, Object>singletonMap("REGION", "EU"));
		assertEquals("400 M9999 VatId  is missing in the request.", detail(account));

		// detail() cleared REGION=EU, so only REGION=US is present now, and it triggers the OR
		// rule although the tier is SILVER.
		ServiceMetaData.add(Collections.<String, Object>singletonMap("REGION", "US"));
		assertEquals("400 M9999 TaxId  is missing in the request.", detail(account));

		account.tier = "GOLD";
		account.manager = "m";
		// No metadata is left, so the GOLD tier alone triggers the OR rule.
		assertEquals("400 M9999 TaxId  is missing in the request.", detail(account));
	}
}
