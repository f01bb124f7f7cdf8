/*
 * STAND-IN, not Kill Bill: a plain in-memory HTTP server that answers the requests the billing
 * service sends to Kill Bill and its plug-ins (kb-deal-plugin, kb-installment-plugin,
 * kb-invoice-plugin, kb-premium-support-plugin, killbill-cartwheel, kb-credit-payment-plugin,
 * kb-sts-payment-plugin), so that the service's jobs can run where no Kill Bill can be had.
 * It has no catalogue: a subscription is priced by its phase price override, a unit of usage at
 * 1.00. Card payments answer unpaid unless a test calls setCardAnswer.
 *
 * Run: java ... killbill.KillBillStub PORT
 */
package killbill;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;
import org.killbill.billing.ErrorCode;
import org.killbill.billing.catalog.api.Currency;
import org.killbill.billing.catalog.api.ProductCategory;
import org.killbill.billing.client.model.Account;
import org.killbill.billing.client.model.Accounts;
import org.killbill.billing.client.model.Bundle;
import org.killbill.billing.client.model.Bundles;
import org.killbill.billing.client.model.Credit;
import org.killbill.billing.client.model.CustomField;
import org.killbill.billing.client.model.Invoice;
import org.killbill.billing.client.model.InvoiceDryRun;
import org.killbill.billing.client.model.InvoiceItem;
import org.killbill.billing.client.model.Payment;
import org.killbill.billing.client.model.PaymentMethod;
import org.killbill.billing.client.model.PaymentTransaction;
import org.killbill.billing.client.model.PhasePriceOverride;
import org.killbill.billing.client.model.PluginProperty;
import org.killbill.billing.client.model.RolledUpUnit;
import org.killbill.billing.client.model.RolledUpUsage;
import org.killbill.billing.client.model.Subscription;
import org.killbill.billing.client.model.SubscriptionUsageRecord;
import org.killbill.billing.client.model.Tag;
import org.killbill.billing.client.model.UnitUsageRecord;
import org.killbill.billing.client.model.UsageRecord;
import org.killbill.billing.entitlement.api.Entitlement.EntitlementState;

public class KillBillStub {

    private static final String KB = "/1.0/kb";

    private final ObjectMapper mapper = new ObjectMapper().registerModule(new JodaModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private final HttpServer server;
    private final String base;

    private final Map<UUID, Account> accounts = new LinkedHashMap<>();
    private final Map<UUID, List<Tag>> tags = new HashMap<>();
    private final Map<UUID, List<CustomField>> customFields = new HashMap<>();
    private final Map<UUID, Bundle> bundles = new LinkedHashMap<>();
    private final Map<UUID, Subscription> subscriptions = new LinkedHashMap<>();
    private final Map<UUID, Invoice> invoices = new LinkedHashMap<>();
    private final Map<String, SubscriptionUsageRecord> usages = new LinkedHashMap<>();
    private final Map<UUID, PaymentMethod> paymentMethods = new LinkedHashMap<>();
    private final Map<UUID, Payment> payments = new LinkedHashMap<>();
    private final Map<UUID, Credit> credits = new HashMap<>();
    private final List<Map<String, Object>> installmentPlans = new ArrayList<>();

    /** What the plug-ins were handed: deal bodies, premium supports, catalogs, item categories. */
    public final List<String> deals = new ArrayList<>();
    public final List<String> premiumSupports = new ArrayList<>();
    public final List<String> catalogMappings = new ArrayList<>();
    public volatile String catalog;
    public final Map<UUID, Map<String, Object>> itemCategories = new HashMap<>();
    /** Plug-in calls handled, e.g. "PUT /plugins/kb-installment-plugin/settlement?subscriptionId=...". */
    public final List<String> pluginCalls = new ArrayList<>();

    private String cardAnswer = "PAYMENT_FAILURE";

    public static void main(String[] args) throws IOException {
        new KillBillStub(Integer.parseInt(args[0]));
    }

    public KillBillStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
        System.out.println("Kill Bill stand-in listening on " + base);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What a card gateway answers from now on: a transaction status or an HTTP status such as "503". */
    public synchronized void setCardAnswer(String answer) {
        cardAnswer = answer;
    }

    /** A later gateway answer for a payment, as a new transaction of that status. */
    public synchronized void resolvePayment(UUID paymentId, String status) {
        Payment payment = payments.get(paymentId);
        PaymentTransaction last = payment.getTransactions().get(payment.getTransactions().size() - 1);
        payment.getTransactions().add(transaction(paymentId, last.getAmount(), last.getCurrency(), status));
    }

    private static class KbError extends Exception {
        final int status;
        final int code;

        KbError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static class Reply {
        final int status;
        final Object body;
        final String location;

        Reply(int status, Object body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }
    }

    private static Reply ok(Object body) {
        return new Reply(200, body, null);
    }

    private Reply created(String path) {
        return new Reply(201, null, base + path);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String body = read(exchange.getRequestBody());
        Reply reply;
        try {
            reply = route(method, path, query, body);
        } catch (KbError e) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", e.code);
            error.put("message", e.getMessage());
            reply = new Reply(e.status, error, null);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, null, null);
        }
        byte[] out = reply.body == null ? new byte[0]
                : (reply.body instanceof String ? (String) reply.body : mapper.writeValueAsString(reply.body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        if (reply.location != null) {
            exchange.getResponseHeaders().add("Location", reply.location);
        }
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
        System.out.println(method + " " + path + " " + reply.status);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }

    private Reply route(String method, String path, Map<String, String> q, String body) throws Exception {
        List<UUID> ids = new ArrayList<>();
        String shape = Arrays.stream(path.split("/")).map(segment -> {
            try {
                ids.add(UUID.fromString(segment));
                return "{}";
            } catch (IllegalArgumentException notAnId) {
                return segment;
            }
        }).collect(Collectors.joining("/"));
        UUID id = ids.isEmpty() ? null : ids.get(0);
        if (path.startsWith("/plugins/")) {
            pluginCalls.add(method + " " + path + "?" + q.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&")));
            return plugin(method + " " + shape, id, q, body);
        }
        switch (method + " " + shape.substring(KB.length())) {
            case "GET /accounts":
                return found(accounts.values().stream().filter(a -> a.getExternalKey().equals(q.get("externalKey"))).findFirst().orElse(null));
            case "GET /accounts/pagination":
                // Returns every account in one answer and ignores any offset or limit parameter,
                // whereas Kill Bill pages this list by those query parameters.
                Accounts all = new Accounts();
                all.addAll(accounts.values());
                return ok(all);
            case "GET /accounts/{}":
                return found(accounts.get(id));
            case "POST /accounts":
                return createAccount(mapper.readValue(body, Account.class));
            case "POST /accounts/{}/tags":
                Tag tag = new Tag();
                tag.setTagId(UUID.randomUUID());
                tag.setObjectId(id);
                // Reads tagList as a single tag definition id; Kill Bill accepts a comma-separated
                // list there, which this stub cannot parse and answers with 500.
                tag.setTagDefinitionId(UUID.fromString(q.get("tagList")));
                tags.computeIfAbsent(id, k -> new ArrayList<>()).add(tag);
                return created(path);
            case "GET /accounts/{}/tags":
                return ok(tags.getOrDefault(id, new ArrayList<>()));
            case "POST /accounts/{}/customFields":
            case "POST /subscriptions/{}/customFields":
                for (CustomField field : mapper.readValue(body, CustomField[].class)) {
                    field.setCustomFieldId(UUID.randomUUID());
                    field.setObjectId(id);
                    customFields.computeIfAbsent(id, k -> new ArrayList<>()).add(field);
                }
                return created(path);
            case "GET /accounts/{}/customFields":
            case "GET /subscriptions/{}/customFields":
                return ok(customFields.getOrDefault(id, new ArrayList<>()));
            case "GET /accounts/{}/invoices":
                return ok(invoices.values().stream().filter(i -> i.getAccountId().equals(id))
                        .filter(i -> !"true".equals(q.get("unpaidInvoicesOnly")) || i.getBalance().signum() > 0).collect(Collectors.toList()));
            case "GET /accounts/{}/payments":
                return ok(payments.values().stream().filter(p -> p.getAccountId().equals(id)).collect(Collectors.toList()));
            case "POST /accounts/{}/payments":
                PaymentTransaction purchase = mapper.readValue(body, PaymentTransaction.class);
                String methodId = q.get("paymentMethodId");
                Payment payment = pay(account(id), methodId == null ? null : UUID.fromString(methodId), purchase.getAmount());
                // Answers 201 whatever status the purchase transaction got, while Kill Bill
                // answers a purchase declined by the gateway with 402.
                return created(KB + "/payments/" + payment.getPaymentId());
            case "GET /payments/{}":
                return found(payments.get(id));
            case "GET /accounts/{}/paymentMethods":
                return ok(paymentMethods.values().stream().filter(p -> p.getAccountId().equals(id)).collect(Collectors.toList()));
            case "POST /accounts/{}/paymentMethods":
                PaymentMethod paymentMethod = mapper.readValue(body, PaymentMethod.class);
                paymentMethod.setPaymentMethodId(UUID.randomUUID());
                paymentMethod.setAccountId(account(id).getAccountId());
                paymentMethods.put(paymentMethod.getPaymentMethodId(), paymentMethod);
                if ("true".equals(q.get("isDefault"))) {
                    setDefault(id, paymentMethod.getPaymentMethodId());
                }
                return created(KB + "/paymentMethods/" + paymentMethod.getPaymentMethodId());
            case "PUT /accounts/{}/paymentMethods/{}/setDefault":
                setDefault(id, ids.get(1));
                return ok("{}");
            case "GET /paymentMethods/{}":
                return found(paymentMethods.get(id));
            case "DELETE /paymentMethods/{}":
                PaymentMethod deleted = paymentMethods.remove(id);
                // Deletes the account's default method too and just clears the account's default,
                // whereas Kill Bill refuses to delete a default payment method unless
                // deleteDefaultPmWithAutoPayOff is set.
                if (deleted != null && id.equals(accounts.get(deleted.getAccountId()).getPaymentMethodId())) {
                    accounts.get(deleted.getAccountId()).setPaymentMethodId(null);
                }
                return new Reply(204, null, null);
            case "POST /accounts/{}/invoicePayments":
                Account payer = account(id);
                for (Invoice invoice : invoices.values()) {
                    if (invoice.getAccountId().equals(id) && invoice.getBalance().signum() > 0) {
                        payInvoice(payer, invoice);
                    }
                }
                return new Reply(204, null, null);
            case "GET /bundles":
                return found(bundleByKey(q.get("externalKey")).map(b -> {
                    Bundles list = new Bundles();
                    list.add(b);
                    return list;
                }).orElse(null));
            case "POST /subscriptions":
                String date = q.containsKey("billingDate") ? q.get("billingDate") : q.get("entitlementDate");
                Subscription subscription = createSubscription(mapper.readValue(body, Subscription.class),
                        date == null ? LocalDate.now() : LocalDate.parse(date));
                return created(KB + "/subscriptions/" + subscription.getSubscriptionId());
            case "GET /subscriptions/{}":
                return found(subscriptions.get(id));
            case "PUT /subscriptions/{}":
                // Overwrites the plan fields at once and bills nothing, while Kill Bill records a
                // change event and re-invoices the subscription for it; the charged-through date
                // here stays where the old period put it.
                Subscription change = mapper.readValue(body, Subscription.class);
                Subscription current = subscription(id);
                current.setProductName(change.getProductName());
                current.setPlanName(change.getPlanName());
                current.setBillingPeriod(change.getBillingPeriod());
                current.setPriceList(change.getPriceList());
                current.setPriceOverrides(change.getPriceOverrides());
                return ok(current);
            case "DELETE /subscriptions/{}":
                Subscription cancelled = subscription(id);
                LocalDate cancelDate = q.containsKey("requestedDate") ? LocalDate.parse(q.get("requestedDate")) : LocalDate.now();
                cancelled.setCancelledDate(cancelDate);
                if (!cancelDate.isAfter(LocalDate.now())) {
                    cancelled.setState(EntitlementState.CANCELLED);
                }
                return new Reply(204, null, null);
            case "POST /usages":
                SubscriptionUsageRecord usage = mapper.readValue(body, SubscriptionUsageRecord.class);
                if (usages.containsKey(usage.getTrackingId())) {
                    throw new KbError(400, 50000, "Usage with trackingId " + usage.getTrackingId() + " already recorded");
                }
                subscription(usage.getSubscriptionId());
                usages.put(usage.getTrackingId(), usage);
                return new Reply(201, null, null);
            case "GET /usages/{}":
                LocalDate start = LocalDate.parse(q.get("startDate"));
                LocalDate end = LocalDate.parse(q.get("endDate"));
                Map<String, Long> units = new LinkedHashMap<>();
                forEachUsage(id, (unit, record) -> {
                    if (!record.getRecordDate().isBefore(start) && record.getRecordDate().isBefore(end)) {
                        units.merge(unit, record.getAmount(), Long::sum);
                    }
                });
                RolledUpUsage rolledUp = new RolledUpUsage();
                rolledUp.setSubscriptionId(id);
                rolledUp.setStartDate(start);
                rolledUp.setEndDate(end);
                rolledUp.setRolledUpUnits(units.entrySet().stream()
                        .map(e -> new RolledUpUnit(e.getKey(), e.getValue())).collect(Collectors.toList()));
                return ok(rolledUp);
            case "POST /invoices/dryRun":
                return dryRun(account(UUID.fromString(q.get("accountId"))), mapper.readValue(body, InvoiceDryRun.class), q.get("targetDate"));
            case "POST /invoices/charges/{}":
                List<InvoiceItem> charges = new ArrayList<>();
                for (InvoiceItem charge : mapper.readValue(body, InvoiceItem[].class)) {
                    charge.setInvoiceItemId(UUID.randomUUID());
                    charge.setItemType("EXTERNAL_CHARGE");
                    charge.setStartDate(LocalDate.now());
                    charges.add(charge);
                }
                return ok(invoice(account(id), LocalDate.now(), charges, true).getItems());
            case "POST /credits":
                Credit credit = mapper.readValue(body, Credit.class);
                Account creditAccount = account(credit.getAccountId());
                // Only raises the account's credit figure and hands back a fresh invoice id with
                // no stored invoice behind it, whereas Kill Bill books the credit on an invoice
                // and applies it to later invoices; here no invoice or payment ever draws this
                // credit down.
                creditAccount.setAccountCBA(cba(creditAccount).add(credit.getCreditAmount()));
                credit.setInvoiceId(UUID.randomUUID());
                credit.setEffectiveDate(LocalDate.now());
                credits.put(credit.getInvoiceId(), credit);
                return created(KB + "/credits/" + credit.getInvoiceId());
            case "GET /credits/{}":
                return found(credits.get(id));
            default:
                return new Reply(404, null, null);
        }
    }

    private Reply plugin(String call, UUID id, Map<String, String> q, String body) throws Exception {
        switch (call) {
            case "POST /plugins/kb-deal-plugin":
            case "PUT /plugins/kb-deal-plugin":
            case "PUT /plugins/kb-deal-plugin/end":
                deals.add(body);
                return ok("{}");
            case "POST /plugins/kb-premium-support-plugin":
                premiumSupports.add(body);
                return ok("{}");
            case "POST /plugins/killbill-cartwheel":
                catalogMappings.add(body);
                return ok("{}");
            case "PUT /plugins/killbill-cartwheel/update-catalog":
                catalog = body;
                return ok("{}");
            case "POST /plugins/kb-installment-plugin/installment-plan":
                Map<?, ?> request = mapper.readValue(body, Map.class);
                Subscription subscription = subscription(UUID.fromString((String) request.get("subscriptionId")));
                int months = Integer.parseInt((String) request.get("months"));
                BigDecimal each = new BigDecimal((String) request.get("totalAmount")).divide(new BigDecimal(months), 2, RoundingMode.HALF_UP);
                List<Map<String, Object>> items = new ArrayList<>();
                for (int i = 0; i < months; i++) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("amount", each);
                    item.put("billed", false);
                    item.put("dueDate", LocalDate.now().plusMonths(i).toString());
                    items.add(item);
                }
                Map<String, Object> plan = new LinkedHashMap<>();
                plan.put("subscriptionId", subscription.getSubscriptionId().toString());
                plan.put("accountId", subscription.getAccountId().toString());
                plan.put("items", items);
                installmentPlans.add(plan);
                return new Reply(201, plan, null);
            case "GET /plugins/kb-installment-plugin/installment-plan":
                List<Map<String, Object>> plans = installmentPlans.stream()
                        .filter(p -> !q.containsKey("subscriptionId") || p.get("subscriptionId").equals(q.get("subscriptionId")))
                        .filter(p -> !q.containsKey("accountId") || p.get("accountId").equals(q.get("accountId")))
                        .collect(Collectors.toList());
                int from = Math.min(plans.size(), Integer.parseInt(q.getOrDefault("startIndex", "0")));
                int size = Integer.parseInt(q.getOrDefault("size", String.valueOf(plans.size())));
                return ok(plans.subList(from, Math.min(plans.size(), from + size)));
            case "PUT /plugins/kb-installment-plugin/settlement":
                billInstallments(q.get("subscriptionId"), null);
                return ok("{}");
            case "PUT /plugins/kb-installment-plugin/invoice-due-items":
                return ok(billInstallments(null, LocalDate.now()));
            case "GET /plugins/kb-invoice-plugin/invoices/{}":
                Invoice invoice = invoices.get(id);
                if (invoice == null) {
                    return new Reply(404, null, null);
                }
                Map<String, Object> shown = new LinkedHashMap<>();
                shown.put("id", invoice.getInvoiceId().toString());
                shown.put("accountId", invoice.getAccountId().toString());
                shown.put("invoiceNumber", String.valueOf(invoice.getInvoiceNumber()));
                shown.put("invoiceDate", invoice.getInvoiceDate());
                shown.put("targetDate", invoice.getTargetDate());
                shown.put("amount", invoice.getAmount());
                shown.put("balance", invoice.getBalance());
                shown.put("currency", invoice.getCurrency().toString());
                shown.put("numberOfItems", invoice.getItems().size());
                shown.put("invoiceItems", invoice.getItems().stream().map(item -> {
                    Map<String, Object> kbItem = new LinkedHashMap<>();
                    kbItem.put("id", item.getInvoiceItemId().toString());
                    kbItem.put("invoiceId", item.getInvoiceId().toString());
                    kbItem.put("subscriptionId", Objects.toString(item.getSubscriptionId(), null));
                    kbItem.put("itemType", item.getItemType());
                    kbItem.put("description", item.getDescription());
                    kbItem.put("amount", item.getAmount());
                    kbItem.put("currency", item.getCurrency());
                    kbItem.put("startDate", item.getStartDate());
                    kbItem.put("endDate", item.getEndDate());
                    return kbItem;
                }).collect(Collectors.toList()));
                return ok(shown);
            case "PUT /plugins/kb-invoice-plugin/invoice-items/{}/map-to-category":
                itemCategories.put(id, mapper.readValue(body, Map.class));
                return ok("{}");
            default:
                return new Reply(404, null, null);
        }
    }

    private Reply found(Object entity) {
        return entity == null ? new Reply(404, null, null) : ok(entity);
    }

    private Account account(UUID id) throws KbError {
        Account account = accounts.get(id);
        if (account == null) {
            throw new KbError(404, ErrorCode.ACCOUNT_DOES_NOT_EXIST_FOR_ID.getCode(), "Account does not exist for id " + id);
        }
        return account;
    }

    private Subscription subscription(UUID id) throws KbError {
        Subscription subscription = subscriptions.get(id);
        if (subscription == null) {
            throw new KbError(404, ErrorCode.SUB_INVALID_SUBSCRIPTION_ID.getCode(), "Subscription does not exist for id " + id);
        }
        return subscription;
    }

    private static BigDecimal cba(Account account) {
        return account.getAccountCBA() == null ? BigDecimal.ZERO : account.getAccountCBA();
    }

    private Reply createAccount(Account account) throws KbError {
        for (Account existing : accounts.values()) {
            if (existing.getExternalKey().equals(account.getExternalKey())) {
                throw new KbError(409, 3000, "Account already exists for key " + account.getExternalKey());
            }
        }
        account.setAccountId(UUID.randomUUID());
        // The balance stays zero for the account's whole life in this stub, while Kill Bill
        // derives it from the account's unpaid invoices and credit.
        account.setAccountBalance(BigDecimal.ZERO);
        account.setAccountCBA(BigDecimal.ZERO);
        accounts.put(account.getAccountId(), account);
        return created(KB + "/accounts/" + account.getAccountId());
    }

    private void setDefault(UUID accountId, UUID paymentMethodId) throws KbError {
        account(accountId).setPaymentMethodId(paymentMethodId);
        for (PaymentMethod method : paymentMethods.values()) {
            if (method.getAccountId().equals(accountId)) {
                method.setIsDefault(method.getPaymentMethodId().equals(paymentMethodId));
            }
        }
    }

    private java.util.Optional<Bundle> bundleByKey(String externalKey) {
        return bundles.values().stream().filter(b -> b.getExternalKey().equals(externalKey)).findFirst().map(b -> {
            b.setSubscriptions(subscriptions.values().stream().filter(s -> s.getBundleId().equals(b.getBundleId())).collect(Collectors.toList()));
            return b;
        });
    }

    private Subscription createSubscription(Subscription subscription, LocalDate startDate) throws KbError {
        Account account = account(subscription.getAccountId());
        Bundle bundle = bundleByKey(subscription.getExternalKey()).orElse(null);
        if (bundle != null && subscription.getProductCategory() != ProductCategory.ADD_ON && bundle.getSubscriptions().stream()
                .anyMatch(s -> s.getProductCategory() != ProductCategory.ADD_ON && s.getState() == EntitlementState.ACTIVE)) {
            throw new KbError(409, 1014, "An active bundle already exists for key " + subscription.getExternalKey());
        }
        if (bundle == null) {
            bundle = new Bundle();
            bundle.setBundleId(UUID.randomUUID());
            bundle.setAccountId(account.getAccountId());
            bundle.setExternalKey(subscription.getExternalKey());
            bundles.put(bundle.getBundleId(), bundle);
        }
        subscription.setSubscriptionId(UUID.randomUUID());
        subscription.setBundleId(bundle.getBundleId());
        subscription.setStartDate(startDate);
        subscription.setBillingStartDate(startDate);
        subscription.setState(EntitlementState.ACTIVE);
        subscription.setBillCycleDayLocal(account.getBillCycleDayLocal());
        subscriptions.put(subscription.getSubscriptionId(), subscription);
        InvoiceItem first = period(subscription, startDate);
        subscription.setChargedThroughDate(first == null ? startDate : first.getEndDate());
        if (first != null) {
            invoice(account, startDate, new ArrayList<>(Arrays.asList(first)), true);
        }
        return subscription;
    }

    private static BigDecimal price(List<PhasePriceOverride> overrides, boolean recurring) {
        BigDecimal price = BigDecimal.ZERO;
        for (PhasePriceOverride override : overrides == null ? new ArrayList<PhasePriceOverride>() : overrides) {
            BigDecimal value = recurring ? override.getRecurringPrice() : override.getFixedPrice();
            price = value == null ? price : price.add(value);
        }
        return price;
    }

    /** The billing period of a subscription that starts on a date, as a RECURRING item; null where it has none. */
    private InvoiceItem period(Subscription subscription, LocalDate from) {
        BigDecimal recurring = price(subscription.getPriceOverrides(), true);
        LocalDate to = subscription.getBillingPeriod() == null ? from : from.plus(subscription.getBillingPeriod().getPeriod());
        return !to.isAfter(from) || recurring.signum() == 0 ? null : item("RECURRING", recurring, subscription, subscription.getPlanName(), from, to);
    }

    private InvoiceItem item(String type, BigDecimal amount, Subscription subscription, String description, LocalDate from, LocalDate to) {
        InvoiceItem item = new InvoiceItem();
        item.setInvoiceItemId(UUID.randomUUID());
        item.setItemType(type);
        item.setAmount(amount);
        item.setDescription(description);
        item.setStartDate(from);
        item.setEndDate(to);
        if (subscription != null) {
            item.setSubscriptionId(subscription.getSubscriptionId());
            item.setBundleId(subscription.getBundleId());
            item.setPlanName(subscription.getPlanName());
        }
        return item;
    }

    /** An invoice of the items, kept unless it is a dry run (store false). */
    private Invoice invoice(Account account, LocalDate targetDate, List<InvoiceItem> items, boolean store) {
        Invoice invoice = new Invoice();
        invoice.setInvoiceId(UUID.randomUUID());
        invoice.setAccountId(account.getAccountId());
        invoice.setInvoiceDate(LocalDate.now());
        invoice.setTargetDate(targetDate);
        invoice.setCurrency(Currency.valueOf(account.getCurrency()));
        invoice.setStatus("COMMITTED");
        BigDecimal amount = BigDecimal.ZERO;
        for (InvoiceItem item : items) {
            item.setInvoiceId(invoice.getInvoiceId());
            item.setAccountId(account.getAccountId());
            item.setCurrency(account.getCurrency());
            amount = amount.add(item.getAmount());
        }
        invoice.setItems(items);
        invoice.setAmount(amount);
        invoice.setBalance(amount);
        if (store) {
            invoice.setInvoiceNumber(invoices.size() + 1);
            invoices.put(invoice.getInvoiceId(), invoice);
        }
        return invoice;
    }

    private Reply dryRun(Account account, InvoiceDryRun dryRun, String targetDate) {
        List<InvoiceItem> items = new ArrayList<>();
        List<Subscription> active = subscriptions.values().stream()
                .filter(s -> s.getAccountId().equals(account.getAccountId()) && s.getState() == EntitlementState.ACTIVE).collect(Collectors.toList());
        switch (dryRun.getDryRunType()) {
            case SUBSCRIPTION_ACTION:
                BigDecimal fixed = price(dryRun.getPriceOverrides(), false);
                BigDecimal recurring = price(dryRun.getPriceOverrides(), true);
                if (fixed.signum() != 0) {
                    items.add(item("FIXED", fixed, null, dryRun.getProductName(), dryRun.getEffectiveDate(), null));
                }
                if (recurring.signum() != 0) {
                    items.add(item("RECURRING", recurring, null, dryRun.getProductName(), dryRun.getEffectiveDate(), null));
                }
                break;
            case TARGET_DATE:
                LocalDate target = LocalDate.parse(targetDate);
                for (Subscription subscription : active) {
                    for (InvoiceItem next = period(subscription, subscription.getChargedThroughDate()); next != null && !next.getStartDate().isAfter(target);
                         next = period(subscription, next.getEndDate())) {
                        items.add(next);
                    }
                }
                break;
            default:
                LocalDate lastInvoice = invoices.values().stream().filter(i -> i.getAccountId().equals(account.getAccountId()))
                        .map(Invoice::getInvoiceDate).max(LocalDate::compareTo).orElse(null);
                for (Subscription subscription : active) {
                    InvoiceItem next = period(subscription, subscription.getChargedThroughDate());
                    if (next != null) {
                        items.add(next);
                    }
                    BigDecimal[] units = {BigDecimal.ZERO};
                    forEachUsage(subscription.getSubscriptionId(), (unit, record) -> {
                        if (lastInvoice == null || !record.getRecordDate().isBefore(lastInvoice)) {
                            units[0] = units[0].add(BigDecimal.valueOf(record.getAmount()));
                        }
                    });
                    if (units[0].signum() > 0) {
                        items.add(item("USAGE", units[0], subscription, "usage", lastInvoice, LocalDate.now()));
                    }
                }
        }
        return items.isEmpty() ? new Reply(204, null, null) : ok(invoice(account, targetDate == null ? LocalDate.now() : LocalDate.parse(targetDate), items, false));
    }

    private interface UsageVisitor {
        void visit(String unitType, UsageRecord record);
    }

    private void forEachUsage(UUID subscriptionId, UsageVisitor visitor) {
        for (SubscriptionUsageRecord usage : usages.values()) {
            if (usage.getSubscriptionId().equals(subscriptionId)) {
                for (UnitUsageRecord unit : usage.getUnitUsageRecords()) {
                    unit.getUsageRecords().forEach(record -> visitor.visit(unit.getUnitType(), record));
                }
            }
        }
    }

    private static PaymentTransaction transaction(UUID paymentId, BigDecimal amount, String currency, String status) {
        PaymentTransaction transaction = new PaymentTransaction();
        transaction.setTransactionId(UUID.randomUUID());
        transaction.setPaymentId(paymentId);
        transaction.setTransactionType("PURCHASE");
        transaction.setAmount(amount);
        transaction.setCurrency(currency);
        transaction.setStatus(status);
        transaction.setEffectiveDate(org.joda.time.DateTime.now());
        return transaction;
    }

    /**
     * A purchase on the account's payment method: the credit plug-in pays while its amount covers
     * the charge; a card gateway answers what setCardAnswer last set, unpaid by default.
     */
    private Payment pay(Account account, UUID paymentMethodId, BigDecimal amount) throws KbError {
        PaymentMethod method = paymentMethods.get(paymentMethodId != null ? paymentMethodId : account.getPaymentMethodId());
        if (method == null) {
            throw new KbError(400, ErrorCode.PAYMENT_NO_DEFAULT_PAYMENT_METHOD.getCode(), "No default payment method for account " + account.getAccountId());
        }
        String status = cardAnswer;
        if ("kb-credit-payment-plugin".equals(method.getPluginName())) {
            status = "PAYMENT_FAILURE";
            for (PluginProperty property : method.getPluginInfo().getProperties()) {
                if (property.getKey().equals("amount") && new BigDecimal(property.getValue()).compareTo(amount) >= 0) {
                    property.setValue(new BigDecimal(property.getValue()).subtract(amount).toString());
                    status = "SUCCESS";
                }
            }
        } else if (status.matches("\\d+")) {
            throw new KbError(Integer.parseInt(status), 0, "Payment gateway answered " + status);
        }
        Payment payment = new Payment();
        payment.setPaymentId(UUID.randomUUID());
        payment.setPaymentNumber(payments.size() + 1);
        payment.setAccountId(account.getAccountId());
        payment.setPaymentMethodId(method.getPaymentMethodId());
        payment.setCurrency(account.getCurrency());
        payment.setPurchasedAmount("SUCCESS".equals(status) ? amount : BigDecimal.ZERO);
        payment.setTransactions(new ArrayList<>(Arrays.asList(transaction(payment.getPaymentId(), amount, account.getCurrency(), status))));
        payments.put(payment.getPaymentId(), payment);
        return payment;
    }

    private void payInvoice(Account account, Invoice invoice) throws KbError {
        if ("SUCCESS".equals(pay(account, null, invoice.getBalance()).getTransactions().get(0).getStatus())) {
            invoice.setBalance(BigDecimal.ZERO);
        }
    }

    /**
     * Bills the unbilled installment items of one subscription, or those due by a date, on one
     * invoice per account; answers accountId -> invoiceId.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> billInstallments(String subscriptionId, LocalDate dueBy) throws KbError {
        Map<UUID, List<InvoiceItem>> perAccount = new LinkedHashMap<>();
        for (Map<String, Object> plan : installmentPlans) {
            if (subscriptionId != null && !plan.get("subscriptionId").equals(subscriptionId)) {
                continue;
            }
            Subscription subscription = subscription(UUID.fromString((String) plan.get("subscriptionId")));
            for (Map<String, Object> item : (List<Map<String, Object>>) plan.get("items")) {
                if (!(Boolean) item.get("billed") && (dueBy == null || !LocalDate.parse((String) item.get("dueDate")).isAfter(dueBy))) {
                    item.put("billed", true);
                    perAccount.computeIfAbsent(subscription.getAccountId(), k -> new ArrayList<>())
                            .add(item("EXTERNAL_CHARGE", (BigDecimal) item.get("amount"), subscription, "Installment", LocalDate.parse((String) item.get("dueDate")), null));
                }
            }
        }
        Map<String, String> report = new LinkedHashMap<>();
        for (Map.Entry<UUID, List<InvoiceItem>> entry : perAccount.entrySet()) {
            report.put(entry.getKey().toString(), invoice(account(entry.getKey()), LocalDate.now(), entry.getValue(), true).getInvoiceId().toString());
        }
        return report;
    }
}
