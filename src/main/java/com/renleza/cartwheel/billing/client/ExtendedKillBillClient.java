/*
 * Connects the billing service to Kill Bill, both through the typed client and through raw HTTP
 * calls to core paths and to several plugins. It covers accounts, subscriptions, usage, payment
 * methods, one-off purchases with later payment inquiry, installment plans, commitment fees, deals
 * and catalog uploads. Most methods build audit data with "billing-service" as creator and make
 * one or a few remote calls. Known duplicate-create error codes become an existing object or a
 * null result instead of an exception. A purchase whose outcome is uncertain is stored in the
 * payment repository and resolved later by inquiry, while cancellation hands commitment charging
 * and installment settlement to the message broker.
 */
package com.renleza.cartwheel.billing.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.ning.http.client.Response;
import com.renleza.cartwheel.billing.config.KbConnectionSettings;
import com.renleza.cartwheel.billing.dao.PaymentRepository;
import com.renleza.cartwheel.billing.dto.DealCatalog;
import com.renleza.cartwheel.billing.dto.InstallmentPlanItem;
import com.renleza.cartwheel.billing.dto.SubscriptionCommitmentInfo;
import com.renleza.cartwheel.billing.enums.RoutingKeys;
import com.renleza.cartwheel.billing.exceptions.PaymentUnknownStatusException;
import com.renleza.cartwheel.billing.kb.model.SubscriptionUsageRecord;
import com.renleza.cartwheel.billing.model.InstallmentPlan;
import com.renleza.cartwheel.billing.serializer.InvoiceSerializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.joda.time.LocalDate;
import org.joda.time.Months;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.killbill.billing.catalog.api.BillingActionPolicy;
import org.killbill.billing.catalog.api.Currency;
import org.killbill.billing.catalog.api.ProductCategory;
import org.killbill.billing.client.KillBillClient;
import org.killbill.billing.client.KillBillClientException;
import org.killbill.billing.client.KillBillHttpClient;
import org.killbill.billing.client.RequestOptions;
import org.killbill.billing.client.model.Account;
import org.killbill.billing.client.model.Bundle;
import org.killbill.billing.client.model.Credit;
import org.killbill.billing.client.model.CustomField;
import org.killbill.billing.client.model.CustomFields;
import org.killbill.billing.client.model.Invoice;
import org.killbill.billing.client.model.InvoiceDryRun;
import org.killbill.billing.client.model.InvoiceItem;
import org.killbill.billing.client.model.Payment;
import org.killbill.billing.client.model.PaymentMethod;
import org.killbill.billing.client.model.PaymentTransaction;
import org.killbill.billing.client.model.Subscription;
import org.killbill.billing.entitlement.api.SubscriptionEventType;
import org.killbill.billing.invoice.api.DryRunType;
import org.killbill.billing.invoice.api.InvoiceItemType;
import org.killbill.billing.payment.api.TransactionStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose collaborators are all injected into fields; the no-argument constructor sets
 * nothing, so it only works once the container has filled them.
 */
@Component
public class ExtendedKillBillClient  {

  private static final Logger log = LoggerFactory.getLogger(ExtendedKillBillClient.class);
  protected final DateTimeFormatter LOCAL_DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");

  /**
   * Custom field name under which an add-on subscription stores the caller's SDP subscription id,
   * written by createKillBillSubscription.
   */
  public static final String EXTERNAL_KEY = "externalKey";

  /**
   * Kill Bill error code for account creation with an external key that is already taken;
   * createAccountWithCustomFields returns the existing account when it sees it.
   */
  public static final int KILLBILL_ACCOUNT_ALREADY_EXISTS_ERROR = 3000;
  /**
   * Error code for creating a subscription whose bundle key already has an active bundle; both
   * createSubscription overloads turn it into a null result.
   */
  public static final int KILLBILL_SUB_CREATE_ACTIVE_BUNDLE_KEY_EXISTS = 1014;
  /**
   * Error code for usage with an already reported tracking id; createSubscriptionUsageRecord turns
   * it into a null result.
   */
  public static final int KILLBILL_DUPLICATE_REPORTED_USAGE = 50000;

  /**
   * Typed Kill Bill client used for the standard account, subscription, payment, invoice and
   * credit operations.
   */
  @Autowired
  private KillBillClient killBillClient;

  /**
   * Raw HTTP client used for plugin endpoints and hand-built paths, with either an audit multimap
   * or RequestOptions.
   */
  @Autowired
  private KillBillHttpClient httpClient;
  
  /**
   * Reads the invoice plugin's response into InvoiceSerializer and writes the JSON messages sent
   * to the broker on cancellation.
   */
  @Autowired
  private ObjectMapper objectMapper;

  /**
   * Its connect timeout, multiplied by three, is the timeout for subscription creation and for
   * both catalog uploads.
   */
  @Autowired
  private KbConnectionSettings settings;

    /**
     * Holds rows for purchases whose payment status was UNKNOWN; purchase inserts them and inquiry
     * updates them.
     */
    @Autowired
    private PaymentRepository paymentRepository;

    /**
     * Receives the commitment-charge and installment-settlement messages published by
     * cancelSubscription.
     */
    @Autowired
    BrokerClient brokerClient;

  public ExtendedKillBillClient() {
  }

  /**
   * Closes the injected HTTP client; the raw plugin calls in this class use that same client
   * afterwards.
   */
  public void close() {
    httpClient.close();
  }

  /**
   * Attaches usage to the first subscription of the bundle found by external key, stamps the
   * tracking id and posts it with audit parameters. Returns the same mutated record on success, or
   * null when Kill Bill reports the tracking id as already used.
   */
  public SubscriptionUsageRecord createSubscriptionUsageRecord(final String bundleExternalKey,
      final String trackingId, final SubscriptionUsageRecord subscriptionUsageRecord, final String createdBy,
      final String reason, final String comment) throws KillBillClientException {
    // The caller must supply a non-null subscriptionId even though it is replaced below by the
    // bundle's subscription id.
    Preconditions.checkNotNull(subscriptionUsageRecord.getSubscriptionId(),
        "SubscriptionUsageRecord#subscriptionId cannot be null");
    Preconditions.checkNotNull(subscriptionUsageRecord.getUnitUsageRecords(),
        "SubscriptionUsageRecord#unitUsageRecords cannot be null");
    Preconditions.checkArgument(!subscriptionUsageRecord.getUnitUsageRecords().isEmpty(),
        "SubscriptionUsageRecord#unitUsageRecords cannot be empty");

    Bundle bundle = killBillClient.getBundle(bundleExternalKey);
    if (bundle == null) {
    	log.error("Cannot get subscription Id!");
    	throw new KillBillClientException(new Exception("Cannot get subscription Id!"));
    }
    // Only the first subscription of the bundle is used; a bundle with an empty subscription list
    // makes get(0) throw IndexOutOfBoundsException.
    subscriptionUsageRecord.setSubscriptionId(bundle.getSubscriptions().get(0).getSubscriptionId());
    subscriptionUsageRecord.setTrackingId(trackingId);

    final Multimap<String, String> queryParams = paramsWithAudit(createdBy, reason, comment);
    try {
    // The response is not read; success means the call returned without a KillBillClientException.
    httpClient.doPost("/1.0/kb/usages", subscriptionUsageRecord,
        queryParams);
    return subscriptionUsageRecord;
    } catch (KillBillClientException e) {
      // The exception and its code are null-checked first because the Integer code is unboxed by
      // the == comparison and a null would throw.
      if (e.getBillingException() != null && e.getBillingException().getCode() != null && e.getBillingException().getCode() == KILLBILL_DUPLICATE_REPORTED_USAGE) {
        // An usage with this tracking ID has already been reported.
        log.info("A usage record with tracking ID {} already exists", trackingId);
        // A null result tells the caller the usage was already on record, as opposed to the record
        // returned on success.
        return null; 
      } else {
        throw e;
      }
    }
  }

  /**
   * Creates the account, then its custom fields, then one tag per UUID, all audited with
   * createdBy. The comment argument is not sent. On a duplicate external key, the existing account
   * is fetched and returned as is.
   */
  public Account createAccountWithCustomFields(final Account account, final Iterable<CustomField> customFields, Collection<UUID> tags, final String createdBy, final String reason, final String comment) throws KillBillClientException {
	  Account createdAccount = null;
    RequestOptions requestOptions = RequestOptions.builder().withCreatedBy(createdBy).withReason(reason).build();
	  
      try {
	        // Create account
          createdAccount = killBillClient.createAccount(account, requestOptions);
	    }
	    catch (KillBillClientException e) {
	      // An account with this external key already exists: the existing one is returned and no
	      // tags are added to it. Any other error is passed on.
	      if (e.getBillingException() !=null && e.getBillingException().getCode() != null && e.getBillingException().getCode() == KILLBILL_ACCOUNT_ALREADY_EXISTS_ERROR) {
	        log.info("Account already created in kill bill");
	        // The existing account is fetched by the external key of the input account, so that
	        // key must be set for the duplicate branch to find it.
	        return killBillClient.getAccount(account.getExternalKey());
	      }
	      throw e;
	    }
      
      // If this call or a tag call fails, the account already exists, so a retry with the same
      // external key takes the duplicate branch and adds neither fields nor tags.
      killBillClient.createAccountCustomFields(createdAccount.getAccountId(), customFields, requestOptions);

      // Tags get their own audit reason; tags must be non-null, and an empty collection adds no
      // tags.
      requestOptions = RequestOptions.builder().withCreatedBy(createdBy).withReason("create account tag").build();
      for (UUID tag : tags) {
		  killBillClient.createAccountTag(createdAccount.getAccountId(), tag, requestOptions);  
	  }
      
      return createdAccount;
  }


  /**
   * Builds the query parameters Kill Bill reads as audit data. A new multimap is made on each
   * call, with one value per key; a null argument is stored as is, since HashMultimap accepts null
   * values.
   */
  private Multimap<String, String> paramsWithAudit(String createdBy, String reason, String comment) {
    HashMultimap result = HashMultimap.create();
    result.put("__AUDIT_OPTION_CREATED_BY", createdBy);
    result.put("__AUDIT_OPTION_REASON", reason);
    result.put("__AUDIT_OPTION_COMMENT", comment);
    return result; 
  }
  
  /**
   * Uploads catalog JSON in two ordered steps, mappings first and catalog second; if the mapping
   * upload throws, the catalog is not updated. The returned "prod" is a fixed value that does not
   * depend on the response.
   */
  public String updateKillbillCatalog(String catalogJsonBody) throws KillBillClientException {
	  log.error("incoming json",catalogJsonBody);
	  // Then upload it to Kill Bill
	  this.createCatalogMappings(catalogJsonBody);
	  log.error("incoming json","finished plugins will call:createCatalogMappings");
	  this.updateCatalog(catalogJsonBody);
	  return "prod";
  }
  
  /**
   * Posts the raw JSON body to the deal plugin with fixed audit values; a failure is logged and
   * rethrown unchanged.
   */
  public void startDeal(String body) throws KillBillClientException {
	  String url = "/plugins/kb-deal-plugin";
	  try {
	        httpClient.doPost(url, body, paramsWithAudit("billing-service", "start deal", ""));
	  } catch (KillBillClientException e) {
	    log.error("Cannot start deal", e);
	    throw e;
	  }
  }

  /**
   * Same deal plugin path as startDeal, but a PUT, which this plugin treats as an edit of an
   * existing deal.
   */
  public void editDeal(String body) throws KillBillClientException {
	  String url = "/plugins/kb-deal-plugin";
	  try {
	        httpClient.doPut(url, body, paramsWithAudit("billing-service", "edit deal", ""));
	  } catch (KillBillClientException e) {
	    log.error("Cannot edit deal", e);
	    throw e;
	  }
  }

  /**
   * Ends a deal through the plugin's /end sub-path with a PUT; errors are logged and rethrown.
   */
  public void endDeal(String body) throws KillBillClientException {
	  String url = "/plugins/kb-deal-plugin/end";
	  try {
	        httpClient.doPut(url, body, paramsWithAudit("billing-service", "end deal", ""));
	  } catch (KillBillClientException e) {
	    log.error("Cannot end deal", e);
	    throw e;
	  }
  }

  /**
   * Fetches an invoice from the invoice plugin and maps its JSON body onto InvoiceSerializer. The
   * id is appended to the path without encoding. A Kill Bill error is rethrown, while a body that
   * cannot be parsed becomes a RuntimeException whose message does not carry the original cause.
   */
  public InvoiceSerializer getInvoice(String invoiceId) throws KillBillClientException {
     final String url = "/plugins/kb-invoice-plugin/invoices/"+invoiceId;
      try {
      final Response response = httpClient.doGet(url, paramsWithAudit("billing-service", "get service", ""));
         return objectMapper.readValue(
                 response.getResponseBody().toString(),
                 InvoiceSerializer.class
         );
      } catch (KillBillClientException e) {
          log.error("Cannot retrieve invoice", e);
          throw e;
      } catch (IOException e) {
          log.error("cannot read request body", e);
          throw new RuntimeException("cannot read request body!");
      }
  }


  /**
   * Creates the subscription and returns it, or returns null when its bundle key already has an
   * active bundle; any other error is rethrown.
   */
  public Subscription createSubscription(Subscription subscription,String sdpSubscriptionId, LocalDate subscriptionDate) throws KillBillClientException {
		  try {
			  return createKillBillSubscription(subscription, sdpSubscriptionId, subscriptionDate);
		  } catch (KillBillClientException e) {
		      if (e.getBillingException() != null && e.getBillingException().getCode() != null && e.getBillingException().getCode() == KILLBILL_SUB_CREATE_ACTIVE_BUNDLE_KEY_EXISTS) {
		        log.info("Subscription with Id {} already created in kill bill", sdpSubscriptionId);
		        return null;
		      } else {
		        throw e;
		      }
		    }
    }

  /**
   * Creates the subscription and then one installment plan per entry, each using that plan's full
   * price and duration and no start date. The duplicate-bundle code is checked for errors from
   * either step. On a duplicate no plans are created, and if a plan fails later, the subscription
   * and any earlier plans stay in place.
   */
  public Subscription createSubscription(Subscription subscription,String sdpSubscriptionId, LocalDate subscriptionDate, InstallmentPlan[] installmentPlans) throws KillBillClientException {
      try {
          Subscription kbSubscription = createKillBillSubscription(subscription, sdpSubscriptionId, subscriptionDate);
          if (installmentPlans != null && installmentPlans.length > 0) {
              for (InstallmentPlan plan:installmentPlans
                      ) {
                  createInstallmentsPlan(kbSubscription.getSubscriptionId(), plan.getFullPrice(), plan.getDuration(), null);
              }
          }
          return kbSubscription;
      } catch (KillBillClientException e) {
          if (e.getBillingException() != null && e.getBillingException().getCode() != null && e.getBillingException().getCode() == KILLBILL_SUB_CREATE_ACTIVE_BUNDLE_KEY_EXISTS) {
              log.info("Subscription with Id {} already created in kill bill", sdpSubscriptionId);
              return null;
          } else {
              throw e;
          }
      }
  }

	  /**
	   * Creates the subscription with three times the configured connect timeout as the call
	   * timeout. An add-on also gets a custom field linking it to the caller's id.
	   */
	  private Subscription createKillBillSubscription(Subscription subscription,String sdpSubscriptionId, LocalDate subscriptionDate) throws KillBillClientException {
		  final RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("create subscription").build();
		  Subscription kbSubscription = killBillClient.createSubscription(subscription, subscriptionDate,settings.getHttpConnectTimeout()*3,requestOptions);
		  // Add-on subscriptions keep the SDP subscription id as an external key custom field
		  if (subscription.getProductCategory() == ProductCategory.ADD_ON) {
			  List<CustomField> customFields = new ArrayList<>();
			  CustomField customField = new CustomField();
			  customField.setName(EXTERNAL_KEY);
			  customField.setValue(sdpSubscriptionId);
			  customFields.add(customField);
			  createSubscriptionCustomField(kbSubscription.getSubscriptionId(), customFields);
		  }
		  return kbSubscription;
	  }
	  
	  
	  private CustomFields createSubscriptionCustomField(UUID subscriptionID, List<CustomField> customFields) throws KillBillClientException {
			final String uri = "/1.0/kb/subscriptions" +"/"+ subscriptionID + "/" + "customFields";
		    final Multimap queryParams = paramsWithAudit("billing-service", "subscription custom fields", "");
		    // Posts the fields, then follows the Location header of the response to return the
		    // stored custom fields.
		    return httpClient.doPostAndFollowLocation(uri, customFields, queryParams, CustomFields.class);
	  }
	  
	  
	  /**
	   * Reads every custom field on the subscription, including the EXTERNAL_KEY field written for
	   * add-ons.
	   */
	  public CustomFields getSubscriptionCustomFields(UUID subscriptionID) throws KillBillClientException {
			final String uri = "/1.0/kb/subscriptions" +"/"+ subscriptionID + "/" + "customFields";
		    final Multimap queryParams = paramsWithAudit("billing-service", "get subscription custom fields", "");
		    return httpClient.doGet(uri, queryParams, CustomFields.class);
	  }
  
  /**
   * Loads the subscription and sets its external key to the caller's id on the returned object
   * only; nothing is written back to Kill Bill.
   */
  public Subscription retrieveSubscription(UUID subscriptionId, String sdpSubscriptionId) throws KillBillClientException {
      try {
    	  Subscription subscription = killBillClient.getSubscription(subscriptionId);
    	  subscription.setExternalKey(sdpSubscriptionId);
          return subscription;
      } catch (KillBillClientException e) {
      	log.error("Cannot Retrieve subscription ",e);
      	throw e;
      }
  }
  
  /**
   * Posts the raw body to the premium support plugin; the same endpoint serves both enabling and
   * cancelling, as the audit reason shows.
   */
  public void enableCancelPremiumSupport(String body) throws KillBillClientException {
	  String url = "/plugins/kb-premium-support-plugin";
	  try {
		  httpClient.doPost(url, body, paramsWithAudit("billing-service", "Enable or Cancel Premium Support", ""));
	  } catch (KillBillClientException e) {
		    log.error("Cannot Enable/Cancel Premium Support", e);
		    throw e;
	  }
  }
  
  // Creates the new payment method, makes it the default and deletes the previous ones

  public void createOrReplacePaymentMethod(PaymentMethod paymentMethod) throws KillBillClientException {
	// The old methods are read before the new one is created, so the new method is not in the list
	// deleted below.
	RequestOptions oldPaymentMethodsRequestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("get old payment methods").build();
	List<PaymentMethod> oldPaymentMethodList = killBillClient.getPaymentMethodsForAccount(paymentMethod.getAccountId(), oldPaymentMethodsRequestOptions);
	RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("creating payment method").build();
	PaymentMethod newPaymentMethod = killBillClient.createPaymentMethod(paymentMethod, requestOptions);
	requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("Set payment method default").build();
    // The new method becomes the default before the old ones are deleted, so the account is never
    // left with only deleted methods as default.
    killBillClient.updateDefaultPaymentMethod(newPaymentMethod.getAccountId(), newPaymentMethod.getPaymentMethodId(), requestOptions);
    // A null or empty list means the account had no earlier methods and nothing is deleted.
    if (oldPaymentMethodList != null && oldPaymentMethodList.size() > 0) {
    	for(PaymentMethod p : oldPaymentMethodList) {
    		requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("Delete payment method").build();
    		killBillClient.deletePaymentMethod(p.getPaymentMethodId(), true, false, requestOptions);
    	}
    }
  }

    /**
     * Prices the subscription's start with a dry-run invoice, charges that amount as a PURCHASE on
     * the account's default payment method, and on success adds the same amount to the account as
     * a credit. The subscription itself is not created here, and subscriptionDate is only echoed
     * back. Returns the inputs plus paymentStatus, and paymentId whenever the payment call
     * returned.
     */
    public Map<String, Object> purchase(Subscription subscription, String sdpSubscriptionId, LocalDate subscriptionDate) throws KillBillClientException {
        Map<String, Object> subscriptionInfo = new HashMap<>();
        subscriptionInfo.put("subscription", subscription);
        subscriptionInfo.put("subscriptionId", sdpSubscriptionId);
        subscriptionInfo.put("subscriptionDate", subscriptionDate);
        // The status starts as SUCCESS, so a zero or negative dry-run total is reported as success
        // without any payment.
        String paymentStatus = TransactionStatus.SUCCESS.toString();
        RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("get-account").build();
        Account account = killBillClient.getAccount(subscription.getAccountId(), requestOptions);
        requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("create-purchase-dry-run-invoice-subscription").build();
        InvoiceDryRun invoiceDryRun = new InvoiceDryRun(DryRunType.SUBSCRIPTION_ACTION, SubscriptionEventType.START_BILLING, subscription.getPhaseType(), subscription.getProductName(),
                subscription.getProductCategory(), subscription.getBillingPeriod(), subscription.getPriceList(), null, null, null, null, subscription.getPriceOverrides());
        BigDecimal amount = BigDecimal.ZERO;
        Invoice invoice = killBillClient.createDryRunInvoice(account.getAccountId(), null, invoiceDryRun, requestOptions);
        // A null dry run is a failure, and no payment, credit or stored row follows.
        if (invoice == null) {
            // payment failed
            paymentStatus = TransactionStatus.PAYMENT_FAILURE.toString();
        } else {
            // perform payment
            try {
                amount = invoice.getAmount();
                // A zero or negative dry-run total charges nothing and leaves the status SUCCESS.
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    PaymentTransaction purchaseTransaction = new PaymentTransaction();
                    purchaseTransaction.setAmount(amount);
                    purchaseTransaction.setCurrency(account.getCurrency());
                    purchaseTransaction.setTransactionType("PURCHASE");
                    requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("trigger-purchase").build();
                    Payment payment = killBillClient.createPayment(account.getAccountId(), account.getPaymentMethodId(), purchaseTransaction, requestOptions);
                    // paymentId is only set when createPayment returns. If it throws, the key is
                    // missing, and an UNKNOWN from a 502, 503 or 504 is then not stored below.
                    subscriptionInfo.put("paymentId", payment == null ? null : payment.getPaymentId());
                    if (payment == null || payment.getTransactions() == null || payment.getTransactions().isEmpty()) {
                        paymentStatus = TransactionStatus.UNKNOWN.toString();
                    } else {
                        // The first transaction's status string is used as is, for example SUCCESS
                        // or PAYMENT_FAILURE, and feeds both the credit check and the stored row.
                        paymentStatus = payment.getTransactions().get(0).getStatus();
                    }
                }
            } catch (KillBillClientException e) {
                // unknown payment status
                int status = e.getResponse().getStatusCode();
                // Gateway, unavailable and bad-gateway errors mean the charge may or may not have
                // gone through, so the status becomes UNKNOWN rather than failed. Any other error
                // status, such as 400, 402, 404, 422, 401 or 500, means nothing was charged.
                if (status == HttpStatus.GATEWAY_TIMEOUT.value() || status == HttpStatus.SERVICE_UNAVAILABLE.value() || status == HttpStatus.BAD_GATEWAY.value()) {
                    paymentStatus = TransactionStatus.UNKNOWN.toString();
                } else {
                    /*Invalid Input*/ /*Not Valid attribute*/ /*Not Found account/subscription in kill bill*/ /*No Default PaymentMethod in account*/
                    paymentStatus = TransactionStatus.PAYMENT_FAILURE.toString();
                }
                log.error("Exception thrown while payment for subscription with Id {}", subscription.getSubscriptionId());
                log.error("KillBillClientException message is :", e.getMessage());
            }
            // create credit
            try {
                // Example: a dry run of 100.00 paid with SUCCESS adds a credit of 100.00 in the
                // account currency. A failed credit is only logged and leaves the reported status
                // unchanged.
                if (paymentStatus.equals(TransactionStatus.SUCCESS.toString()) && amount.compareTo(BigDecimal.ZERO) > 0) {
                    requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("create-credit").build();
                    Credit credit = new Credit(); credit.setCreditAmount(amount);
                    credit.setAccountId(account.getAccountId());
                    credit.setCurrency(account.getCurrency());
                    killBillClient.createCredit(credit, true, requestOptions);
                }
            } catch (KillBillClientException e) {
                log.error("Exception thrown while creating credit for subscription with Id {}", subscription.getSubscriptionId());
                log.error("KillBillClientException message is :", e.getMessage());
            }
            // Save unknown status to db
            if (paymentStatus.equals(TransactionStatus.UNKNOWN.toString()) && subscriptionInfo.get("paymentId") != null) {
                com.renleza.cartwheel.billing.dao.models.Payment unknownPayment = new com.renleza.cartwheel.billing.dao.models.Payment();
                unknownPayment.setId(subscriptionInfo.get("paymentId").toString());
                unknownPayment.setCreatedAt(ZonedDateTime.now());
                unknownPayment.setUpdatedAt(ZonedDateTime.now());
                unknownPayment.setStatus(TransactionStatus.UNKNOWN.toString());
                this.paymentRepository.save(unknownPayment);
            }
        }
        subscriptionInfo.put("paymentStatus", paymentStatus);
        return subscriptionInfo;
    }

    /**
     * Resolves a stored UNKNOWN purchase. paymentInfo must hold paymentId, and a row with that id
     * must already exist in the repository. The payment is reloaded and its last transaction's
     * status is taken. A status still UNKNOWN throws PaymentUnknownStatusException and leaves the
     * row unchanged; any other status is saved to the row and put into the same map, which is
     * returned.
     */
    public Map<String, Object> inquiry(Map<String, Object> paymentInfo) throws KillBillClientException, PaymentUnknownStatusException {
        String paymentStatus = TransactionStatus.UNKNOWN.toString();
        RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("payment-inquiry").build();
        Payment payment = killBillClient.getPayment(UUID.fromString(paymentInfo.get("paymentId").toString()), true, requestOptions);
        if (payment != null && payment.getTransactions() != null && !payment.getTransactions().isEmpty()) {
            // The last transaction is used here, whereas purchase used the first. For transactions
            // [UNKNOWN, SUCCESS], the result is SUCCESS.
            paymentStatus = payment.getTransactions().get(payment.getTransactions().size() - 1).getStatus();
        }
        if (paymentStatus.equals(TransactionStatus.UNKNOWN.toString())) {
            throw new PaymentUnknownStatusException(String.format("Payment with Id: %s has unknown status", paymentInfo.get("paymentId").toString()));
        } else {
            com.renleza.cartwheel.billing.dao.models.Payment unknownPayment = this.paymentRepository.findOne(paymentInfo.get("paymentId").toString());
            unknownPayment.setUpdatedAt(ZonedDateTime.now());
            unknownPayment.setStatus(paymentStatus);
            this.paymentRepository.save(unknownPayment);
        }
        paymentInfo.put("paymentStatus", paymentStatus);
        return paymentInfo;
    }
    
    /**
     * Delegates to the key-based lookup; startIndex and size are primitives, so both are always
     * sent as paging parameters.
     */
    public com.renleza.cartwheel.billing.dto.InstallmentPlan[] getInstallments(String accountExternalKey, String bundleExternalKey, String paymentStatus, int startIndex, int size) throws KillBillClientException {
    	return getInstallmentPlans(accountExternalKey, bundleExternalKey, startIndex, size);
    }
    
  /**
   * Queries the installment plugin for one subscription's plans, with optional paging. Tree keys
   * keep the query parameters in sorted key order.
   */
  private com.renleza.cartwheel.billing.dto.InstallmentPlan[] getInstallmentPlans(UUID subscriptionId, Integer startIndex, Integer size) throws KillBillClientException {
	  ListMultimap<String, String> queryMap = MultimapBuilder.treeKeys().arrayListValues().build();
	  queryMap.put("subscriptionId", subscriptionId.toString());
	  if (startIndex != null) {
		  queryMap.put("startIndex", String.valueOf(startIndex));
	  }
	  if (size != null) {
		  queryMap.put("size", String.valueOf(size));
	  }
	  RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service")
				.withReason("query-installments-for-subscription").withQueryParams(queryMap).build();
		return httpClient.doGet(
				"/plugins/kb-installment-plugin/installment-plan", com.renleza.cartwheel.billing.dto.InstallmentPlan[].class, requestOptions);
  }
    
  /**
   * Builds an installment query from optional paging, a bundle key and an account key; both
   * filters may be combined, and with neither, only paging is sent. The bundle is resolved to a
   * subscription id and the account to an account id before the plugin is queried.
   */
  private com.renleza.cartwheel.billing.dto.InstallmentPlan[] getInstallmentPlans(String accountExternalKey, String bundleExternalKey, Integer startIndex, Integer size) throws KillBillClientException {	  
	  RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service")
				.withReason("query-installments-for-subscriptions").build();
	  ListMultimap<String, String> queryMap = MultimapBuilder.treeKeys().arrayListValues().build();
	  if (startIndex != null) {
		  queryMap.put("startIndex", String.valueOf(startIndex));
	  }
	  if (size != null) {
		  queryMap.put("size", String.valueOf(size));
	  }
	  if (bundleExternalKey != null && !bundleExternalKey.isEmpty()) {
		  Bundle bundle = killBillClient.getBundle(bundleExternalKey, requestOptions);
		  String subscriptionId = null;
		  for (Subscription subscription : bundle.getSubscriptions()) {
			  // When several BASE or STANDALONE subscriptions exist, the last one in the list
			  // wins. With none, a null subscriptionId value is put into the query.
			  if (subscription.getProductCategory().equals(ProductCategory.BASE) || subscription.getProductCategory().equals(ProductCategory.STANDALONE)) {
				  subscriptionId = subscription.getSubscriptionId().toString();
			  }
		  }
		  queryMap.put("subscriptionId", subscriptionId);
	  }
	  if (accountExternalKey != null && !accountExternalKey.isEmpty()) {
		  Account account = killBillClient.getAccount(accountExternalKey, requestOptions);
		  queryMap.put("accountId", account.getAccountId().toString());
	  }
	  requestOptions = RequestOptions.builder().withCreatedBy("billing-service")
				.withReason("query-installments-for-subscriptions").withQueryParams(queryMap).build();
		return httpClient.doGet(
				"/plugins/kb-installment-plugin/installment-plan", com.renleza.cartwheel.billing.dto.InstallmentPlan[].class, requestOptions);
  }
    
	/**
	 * Asks the plugin to settle a subscription's installments, but only if a plan of that
	 * subscription has an unbilled item. With no plans, or all items billed, no request is made.
	 * Any reply other than 200 becomes a RuntimeException.
	 */
	public void settleInstallments(String subscriptionId) throws KillBillClientException {
		com.renleza.cartwheel.billing.dto.InstallmentPlan[] installmentPlans = getInstallmentPlans(UUID.fromString(subscriptionId), null, null);
		boolean settleInstallments = false;
		for (com.renleza.cartwheel.billing.dto.InstallmentPlan plan : installmentPlans) {
			// The plugin's results are checked again against the requested subscription, so plans
			// of other subscriptions never trigger settlement.
			if (plan.getSubscriptionId().equals(UUID.fromString(subscriptionId))) {
				for (InstallmentPlanItem item : plan.getItems()) {
					if (!item.getBilled()) {
						settleInstallments = true;
						// The break only leaves the item loop; the plan loop goes on, but the flag
						// stays true.
						break;
					}
				}
			}
		}
		if (settleInstallments) {
			ListMultimap<String, String> queryMap = MultimapBuilder.treeKeys().arrayListValues().build();
			queryMap.put("subscriptionId", subscriptionId);
			RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service")
					.withReason("settle-subscriptions-installments").withQueryParams(queryMap).build();
			Response response = httpClient.doPut("/plugins/kb-installment-plugin/settlement", null, requestOptions);
			if (response.getStatusCode() != HttpStatus.OK.value()) {
				throw new RuntimeException("settlement for installments has failed : subscription id is " + subscriptionId);
			}
		}
	}

	/**
	 * Books positive commitment fees as an external charge in SAR on the subscription's account,
	 * bundle and plan, then maps each matching returned item to a category in the invoice plugin.
	 * The subscription is fetched even when fees are zero or negative, which then do nothing.
	 */
	public void chargeCommitmentFees(String subscriptionId, BigDecimal fees) throws KillBillClientException {
		RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service")
				.withReason("get-subscription").build();
		Subscription subscription = killBillClient.getSubscription(UUID.fromString(subscriptionId), requestOptions);
		if (fees.compareTo(BigDecimal.ZERO) > 0) {
		List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();
		InvoiceItem commitment = new InvoiceItem();
		commitment.setAccountId(subscription.getAccountId());
		commitment.setCurrency(Currency.SAR.toString());
		commitment.setAmount(fees);
		commitment.setDescription("Commitment external charges");
		commitment.setPlanName(subscription.getPlanName());
		commitment.setBundleId(subscription.getBundleId());
		invoiceItems.add(commitment);
		List<InvoiceItem> externalChargeResult = killBillClient.createExternalCharges(invoiceItems, LocalDate.now(), false, true, requestOptions);
		// An empty result is treated as a failed charge and throws, so no category mapping runs.
		if (externalChargeResult.isEmpty()) {
			throw new RuntimeException(String.format("Error might happen while commitment external charge. it return empty array for subscription : %s", subscriptionId));
		}
		for (InvoiceItem item : externalChargeResult) {
			// Items are matched by description, so this literal must stay equal to the one set on
			// the charge above.
			if (item.getDescription().equals("Commitment external charges")) {
				mapInvoiceItemToCategory(item.getInvoiceItemId(), item.getInvoiceId(), UUID.fromString(subscriptionId));
			}
		}
		log.info("Charge commitment is successful with {}", fees.toString());
	}
	}

	/**
	 * Posts a plan that splits totalAmount over the given number of months. The amount goes as its
	 * BigDecimal string, for example "1200.00", so no precision is lost. A null startDate is sent
	 * as null. Any reply other than 201 Created throws a RuntimeException.
	 */
	public void createInstallmentsPlan(UUID subscriptionId, BigDecimal totalAmount, int months, LocalDateTime startDate) throws KillBillClientException {
		Map<String, Object> data = new HashMap<>();
		data.put("subscriptionId", subscriptionId.toString());
		data.put("totalAmount", totalAmount.toString());
		data.put("months", String.valueOf(months));
		data.put("startDate", startDate);
		RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service")
				.withReason("create-subscriptions-installments").build();
		Response response = httpClient.doPost("/plugins/kb-installment-plugin/installment-plan", data,
				requestOptions);
		if (response.getStatusCode() != HttpStatus.CREATED.value()) {
			throw new RuntimeException("createing installments has failed : subscription id is " + subscriptionId);
		}
	}

	/**
	 * Sums the unbilled installment items of every subscription in the bundle, with one plugin
	 * call per subscription. Example: items 100 billed, 100 unbilled and 50 unbilled give 150. A
	 * missing bundle throws a RuntimeException.
	 */
	public BigDecimal getSettleInstallmentsFees(String bundleExternalKey) throws KillBillClientException {
		RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("get-bundle").build();
		Bundle bundle = killBillClient.getBundle(bundleExternalKey, requestOptions);
		if (bundle == null) {
			String errorMessage = String.format("bundle: %s does not exists", bundleExternalKey);
			log.error(errorMessage);
			throw new RuntimeException(errorMessage);
		}
		BigDecimal fees = BigDecimal.ZERO;
		for (Subscription subscription : bundle.getSubscriptions()) {
			com.renleza.cartwheel.billing.dto.InstallmentPlan[] installments = getInstallmentPlans(subscription.getSubscriptionId(), null, null);
			if (installments != null && installments.length > 0) {
				for (com.renleza.cartwheel.billing.dto.InstallmentPlan plan : installments) {
					if (plan.getSubscriptionId().equals(subscription.getSubscriptionId())) {
						for (InstallmentPlanItem item : plan.getItems()) {
							if (!item.getBilled())
								fees = fees.add(item.getAmount());
						}
					}
				}
			}
		}
		return fees;
	}

	/**
	 * Sums the per-subscription commitment fees of the bundle's BASE and STANDALONE subscriptions
	 * only; add-ons add nothing.
	 */
	public BigDecimal getCancelCommitmentFees(String bundleExternalKey, LocalDate endCommitmentDate) throws KillBillClientException {
		RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("get-bundle").build();
		Bundle bundle = killBillClient.getBundle(bundleExternalKey, requestOptions);
		if (bundle == null) {
			String errorMessage = String.format("bundle: %s does not exists", bundleExternalKey);
			log.error(errorMessage);
			throw new RuntimeException(errorMessage);
		}
		BigDecimal fees = BigDecimal.ZERO;
		for (Subscription subscription : bundle.getSubscriptions()) {
			if (subscription.getProductCategory().equals(ProductCategory.BASE) || subscription.getProductCategory().equals(ProductCategory.STANDALONE)) {
				fees = fees.add(getCancelCommitmentFees(subscription, endCommitmentDate));
			}
		}
		return fees;
	}

	/**
	 * Remaining commitment is the monthly price times the whole months from start to end date,
	 * less all RECURRING items ever invoiced to this subscription, whatever their payment state,
	 * and never below zero. Example: 12 months at 50.00 is 600.00, less 200.00 invoiced, which
	 * gives 400.00. Less than one whole month gives 0 before any price lookup, and an end date
	 * before the start throws.
	 */
	public BigDecimal getCancelCommitmentFees(Subscription subscription, LocalDate endCommitmentDate	) throws KillBillClientException {
		RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service")
				.withReason("get-account-for-calculate-commitment-fees").build();
		Account account = killBillClient.getAccount(subscription.getAccountId(), requestOptions);
		int billCycleDay = account.getBillCycleDayLocal();
		// monthsBetween counts only complete months, so an end date one day short of a full month
		// gives 0.
		int totalMonthsOfCommitments = Months.monthsBetween(subscription.getStartDate(), endCommitmentDate).getMonths();
		if (totalMonthsOfCommitments == 0) {
			return BigDecimal.ZERO;
		}
		if (totalMonthsOfCommitments < 0) {
			String errorMessage = String.format("Date period passed for subscription %s months is in negative", subscription.getSubscriptionId().toString());
			log.error(errorMessage);
			throw new RuntimeException(errorMessage);
		}
		BigDecimal monthlyPrice = getMonthlyPrice(billCycleDay, account.getAccountId(), subscription);
		BigDecimal totalCommitmentFees = monthlyPrice.multiply(new BigDecimal(totalMonthsOfCommitments));
		requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("get-invoices-for-account-to-calculate-commitment-fees").build();
		List<Invoice> invoices = killBillClient.getInvoicesForAccount(account.getAccountId(), requestOptions);
		BigDecimal paidAmount = BigDecimal.ZERO;
		for (Invoice i : invoices) {
			for (InvoiceItem invoiceItem : i.getItems()) {
				UUID subId = invoiceItem.getSubscriptionId();
				if (subId == null)
					continue;
				if (invoiceItem.getItemType().equals(InvoiceItemType.RECURRING.toString()) && subId.equals(subscription.getSubscriptionId())) {
					paidAmount = paidAmount.add(invoiceItem.getAmount());
				}
			}
		}
		if (totalCommitmentFees.subtract(paidAmount).compareTo(BigDecimal.ZERO) > 0) {
			return totalCommitmentFees.subtract(paidAmount);
		} else {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Derives a per-month price from a dry-run invoice for one full billing period. The amount is
	 * divided by the months in the period and rounded half-up to two decimals, while MONTHLY keeps
	 * the invoice's own scale. Example: quarterly 100.00 gives 33.33, annual 1000.00 gives 83.33.
	 * Any other billing period, and a null dry run, throw a RuntimeException.
	 */
	private BigDecimal getMonthlyPrice(int billCycleDay, UUID accountId, Subscription subscription) throws KillBillClientException {
		// The dry run starts on the bill cycle day of the start month, so the price is that of a
		// full period. A day that does not exist in that month takes its last day, e.g. 31 gives 30 in April.
		LocalDate effectiveDate = subscription.getStartDate().withDayOfMonth(Math.min(billCycleDay, subscription.getStartDate().dayOfMonth().getMaximumValue()));
		InvoiceDryRun invoiceDryRun = new InvoiceDryRun(DryRunType.SUBSCRIPTION_ACTION, SubscriptionEventType.START_BILLING, subscription.getPhaseType(), subscription.getProductName(),
				subscription.getProductCategory(), subscription.getBillingPeriod(), subscription.getPriceList(), null, null, effectiveDate, BillingActionPolicy.IMMEDIATE, subscription.getPriceOverrides());
		RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service")
				.withReason("create-dry-invoice-to-calculate-commitment-fees-for-a-new-subscription-that-start-at-bcd").build();
		Invoice invoice = killBillClient.createDryRunInvoice(accountId, null, invoiceDryRun, requestOptions);
		if (invoice == null) {
			String errorMessage = String.format("no invoice for user: %s", accountId.toString());
			throw new RuntimeException(errorMessage);
		}
		BigDecimal monthlyPrice = BigDecimal.ZERO;
		switch (subscription.getBillingPeriod()) {
		case MONTHLY:
			monthlyPrice = invoice.getAmount();
			break;
		case QUARTERLY:
			monthlyPrice = invoice.getAmount().divide(new BigDecimal("3"), 2, BigDecimal.ROUND_HALF_UP);
			break;
		case BIANNUAL:
			monthlyPrice = invoice.getAmount().divide(new BigDecimal("6"), 2, BigDecimal.ROUND_HALF_UP);
			break;
		case ANNUAL:
			monthlyPrice = invoice.getAmount().divide(new BigDecimal("12"), 2, BigDecimal.ROUND_HALF_UP);
			break;
		case BIENNIAL:
			monthlyPrice = invoice.getAmount().divide(new BigDecimal("24"), 2, BigDecimal.ROUND_HALF_UP);
			break;
		default:
			throw new RuntimeException("Not implemented");
		}
		return monthlyPrice;
	}

        /**
         * Cancels a subscription, working out any remaining commitment fee first. A positive fee
         * is not charged here but published on the commitment-charge routing key with the
         * subscription id. The installment-settlement message is published after every successful
         * cancellation, fee or not.
         */
        public void cancelSubscription(UUID subscriptionId, final String createdBy, final String reason, final String comment, LocalDate endCommitmentDate) throws KillBillClientException, IOException, URISyntaxException, TimeoutException, NoSuchAlgorithmException, KeyManagementException {
			Subscription subscription = killBillClient.getSubscription(subscriptionId);
			BigDecimal commitmentFees = BigDecimal.ZERO;

			// Fees are computed before the cancel call, so the dry run and invoice lookup see the
			// subscription as it was. They apply only when an end date is given and the
			// subscription is BASE or STANDALONE.
			if (endCommitmentDate != null && (subscription.getProductCategory().equals(ProductCategory.BASE) || subscription.getProductCategory().equals(ProductCategory.STANDALONE))) {
				commitmentFees = getCancelCommitmentFees(subscription, endCommitmentDate);
				log.info("######");
				log.info("Charge is gonna be : " + commitmentFees.toString());
			}

			killBillClient.cancelSubscription(subscriptionId, createdBy, reason, comment);
			if (commitmentFees.compareTo(BigDecimal.ZERO) > 0) {
				SubscriptionCommitmentInfo commitmentInfo = new SubscriptionCommitmentInfo();
				commitmentInfo.setFees(commitmentFees);
				commitmentInfo.setId(subscription.getSubscriptionId().toString());
				String commitmentJson = objectMapper.writeValueAsString(commitmentInfo);
				brokerClient.send(commitmentJson, RoutingKeys.SUBSCRIPTION_COMMITMENT_CHARGE.toString());
			}else{
				log.info("######");
				log.info("Charge is less or equal to zero");
			}
			HashMap<String, String> map = new HashMap<>();
			map.put("subscriptionId", subscriptionId.toString());
			String json = objectMapper.writeValueAsString(map);
			// The message carries only the subscription id as JSON; if the cancel call above
			// throws, neither message is sent.
			brokerClient.send(json, RoutingKeys.SUBSCRIPTION_INSTALLMENTS_SETTLEMENT.toString());
		}


  /**
   * Asks the installment plugin to invoice the items now due and returns the plugin's JSON reply
   * as a raw map.
   */
  public Map<String, String> triggerDueInstallmentInvoicing() throws KillBillClientException {
	  RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("Trigger due installments invoicing").build();
	  return httpClient.doPut("/plugins/kb-installment-plugin/invoice-due-items", null, Map.class, requestOptions);
  }

  /**
   * Tells the invoice plugin which invoice and subscription an item belongs to; the item id goes
   * in the path and the other two ids in the body.
   */
  public void mapInvoiceItemToCategory(UUID invoiceItemId, UUID invoiceId, UUID subscriptionId) throws KillBillClientException {
	  Map<String, Object> data = new HashMap<>();
	  data.put("invoiceId", invoiceId.toString());
      data.put("subscriptionId", subscriptionId.toString());
      RequestOptions requestOptions = RequestOptions.builder().withCreatedBy("billing-service").withReason("create-subscriptions-installments").build();
      String url = String.format("/plugins/kb-invoice-plugin/invoice-items/%s/map-to-category", invoiceItemId.toString());
      httpClient.doPut(url, data, requestOptions);
  }


  /**
   * Same two ordered uploads as updateKillbillCatalog, using the toString of the deal's catalog as
   * the body. Returns the toString of the deal's account.
   */
  public String updateKillbillDealCatalog(DealCatalog catalog) throws KillBillClientException{
      createCatalogMappings(catalog.getCatalog().toString());
      System.err.println("hlaf>> "+new Date());
      updateCatalog(catalog.getCatalog().toString());
      return catalog.getAccount().toString();
  }

	/**
	 * PUTs the catalog with three times the connect timeout; errors are logged and rethrown.
	 */
	private void updateCatalog(String body) throws KillBillClientException {
		try {
			final String url = "/plugins/killbill-cartwheel/update-catalog";
			httpClient.doPut(url, body, paramsWithAudit("billing-service","update catalog", ""), settings.getHttpConnectTimeout()*3, Response.class);
	    } catch (KillBillClientException e) {
	    	log.error("Cannot update killbill catalog", e);
	    	throw e;
	    }
  }
	
	/**
	 * POSTs the catalog to the plugin's base path to create its mappings, with the same tripled
	 * timeout; this must succeed before updateCatalog runs in both callers.
	 */
	private void createCatalogMappings(String body) throws KillBillClientException {
		try {
			final String url = "/plugins/killbill-cartwheel";
			httpClient.doPost(url, body, paramsWithAudit("billing-service","create catalog", ""), settings.getHttpConnectTimeout()*3, Response.class);
	    } catch (KillBillClientException e) {
	    	log.error("Cannot upload catalog", e);
	    	throw e;
	    }
  }
}
