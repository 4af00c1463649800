// STAND-IN for the Shopify Storefront API (served by StorefrontServer): the shop loaded from
// shop.json and the work of each query and mutation of storefront.graphqls, in memory.
// Entities are maps keyed by the schema's field names, so graphql-java reads plain fields itself;
// computed fields and mutations have data fetchers here.
package com.miralio.stubs.storefront;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
final class Shop {
    static final String GID = "gid://shopify/";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PHONE = Pattern.compile("\\+?[1-9]\\d{6,14}");

    final JsonObject data;
    final String token;
    final String currency;
    final List<String> currencies = new ArrayList<>();
    final List<Map<String, Object>> products = new ArrayList<>();
    final Map<String, Map<String, Object>> variants = new LinkedHashMap<>();
    final List<Map<String, Object>> customers = new ArrayList<>();
    final Map<String, Map<String, Object>> tokens = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> checkouts = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    private int nextId = 1;
    private int nextOrderNumber = 1001;
    private final GraphQL graphQL;

    Shop() {
        data = JsonParser.parseReader(new InputStreamReader(
                Shop.class.getResourceAsStream("/shop.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        token = data.get("accessToken").getAsString();
        currency = data.get("currencyCode").getAsString();
        data.getAsJsonArray("currencies").forEach(c -> currencies.add(c.getAsString()));
        for (JsonElement e : data.getAsJsonArray("products")) loadProduct(e.getAsJsonObject());
        String sdl = new java.util.Scanner(Shop.class.getResourceAsStream("/storefront.graphqls"), "UTF-8")
                .useDelimiter("\\A").next();
        graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(sdl), wiring())).build();
    }

    synchronized Map<String, Object> execute(String query, Map<String, Object> variables, String base) {
        return graphQL.execute(ExecutionInput.newExecutionInput().query(query)
                .variables(variables == null ? Map.of() : variables)
                .graphQLContext(Map.of("base", base)).build()).toSpecification();
    }

    // ---- data ----

    private void loadProduct(JsonObject o) {
        Map<String, Object> p = map("id", GID + "Product/" + (products.size() + 1), "title", str(o, "title"),
                "description", str(o, "description"), "productType", str(o, "type"), "tags", strings(o.getAsJsonArray("tags")),
                "sold", o.get("sold").getAsInt());
        List<Map<String, Object>> options = new ArrayList<>();
        List<List<String>> combos = new ArrayList<>(List.of(List.of()));
        for (Map.Entry<String, JsonElement> opt : o.getAsJsonObject("options").entrySet()) {
            List<String> values = strings(opt.getValue().getAsJsonArray());
            options.add(map("name", opt.getKey(), "values", values));
            combos = combos.stream().flatMap(c -> values.stream().map(v -> {
                List<String> n = new ArrayList<>(c);
                n.add(v);
                return n;
            })).collect(Collectors.toList());
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < combos.size(); i++) {
            List<String> combo = combos.get(i);
            List<Map<String, Object>> selected = new ArrayList<>();
            String color = o.has("color") ? str(o, "color") : null;
            for (int k = 0; k < combo.size(); k++) {
                String name = (String) options.get(k).get("name");
                selected.add(map("name", name, "value", combo.get(k)));
                if (name.equals("Color")) color = data.getAsJsonObject("colors").get(combo.get(k)).getAsString();
            }
            JsonArray price = o.has("variantPrices") ? o.getAsJsonArray("variantPrices").get(i).getAsJsonArray() : o.getAsJsonArray("price");
            Map<String, Object> v = map("id", GID + "ProductVariant/" + (variants.size() + 1), "title", String.join(" / ", combo),
                    "quantityAvailable", o.getAsJsonArray("stock").get(i).getAsInt(), "selectedOptions", selected,
                    "imagePath", "/images/" + color + ".png", "product", p,
                    "prices", prices(price), "compareAt", o.has("compareAt") ? prices(o.getAsJsonArray("compareAt")) : null);
            list.add(v);
            variants.put((String) v.get("id"), v);
        }
        p.put("options", options);
        p.put("variantList", list);
        products.add(p);
    }

    private Map<String, BigDecimal> prices(JsonArray a) {
        Map<String, BigDecimal> m = new LinkedHashMap<>();
        for (int i = 0; i < currencies.size(); i++) m.put(currencies.get(i), a.get(i).getAsBigDecimal());
        return m;
    }

    static String str(JsonObject o, String k) {
        return o.get(k).getAsString();
    }

    static List<String> strings(JsonArray a) {
        List<String> l = new ArrayList<>();
        a.forEach(e -> l.add(e.getAsString()));
        return l;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> money(BigDecimal amount, String code) {
        return map("amount", amount.setScale(Math.max(1, amount.stripTrailingZeros().scale())).toPlainString(), "currencyCode", code);
    }

    static BigDecimal price(Map<String, Object> variant, String code) {
        return ((Map<String, BigDecimal>) variant.get("prices")).get(code);
    }

    static List<Map<String, Object>> list(Object o) {
        return (List<Map<String, Object>>) o;
    }

    private String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- GraphQL ----

    private static String base(DataFetchingEnvironment e) {
        return e.getGraphQlContext().get("base");
    }

    private static <T> T arg(DataFetchingEnvironment e, String name) {
        return e.getArgument(name);
    }

    private static Map<String, Object> src(DataFetchingEnvironment e) {
        return e.getSource();
    }

    /** One page of a connection after the `after` cursor; a cursor is the node's id (or text) in Base64. */
    static Map<String, Object> page(List<?> all, DataFetchingEnvironment e) {
        // With no first, every item is returned. Shopify refuses a connection query that gives
        // neither first nor last. Shopify also accepts last and before, which are not read here,
        // so only forward paging works.
        Integer first = arg(e, "first");
        String after = arg(e, "after");
        int start = 0;
        if (after != null) {
            start = all.stream().map(Shop::cursor).collect(Collectors.toList()).indexOf(after) + 1;
            if (start == 0) throw new IllegalArgumentException("Invalid cursor");
        }
        int end = first == null ? all.size() : Math.min(all.size(), start + Math.max(0, first));
        List<Map<String, Object>> edges = all.subList(start, end).stream()
                .map(n -> map("cursor", cursor(n), "node", n)).collect(Collectors.toList());
        return map("edges", edges, "pageInfo", map("hasNextPage", end < all.size(), "hasPreviousPage", start > 0));
    }

    static String cursor(Object node) {
        Object key = node instanceof Map ? ((Map<String, Object>) node).get("id") : node;
        return Base64.getEncoder().encodeToString(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
    }

    private RuntimeWiring wiring() {
        return RuntimeWiring.newRuntimeWiring()
                .type("Node", t -> t.typeResolver(e -> e.getSchema().getObjectType("Product")))
                .type("QueryRoot", t -> t
                        .dataFetcher("customer", e -> tokens.get(arg(e, "customerAccessToken")))
                        .dataFetcher("node", e -> products.stream().filter(p -> p.get("id").equals(arg(e, "id"))).findFirst().orElse(null))
                        .dataFetcher("products", e -> page(search(arg(e, "query"), arg(e, "sortKey"), arg(e, "reverse")), e))
                        .dataFetcher("productTags", e -> page(distinct(p -> (List<String>) p.get("tags")), e))
                        .dataFetcher("productTypes", e -> page(distinct(p -> List.of((String) p.get("productType"))), e))
                        .dataFetcher("shop", e -> {
                            JsonObject policy = data.getAsJsonObject("privacyPolicy");
                            return map("privacyPolicy", map("title", str(policy, "title"), "url", base(e) + "/policies/" + str(policy, "handle")),
                                    "paymentSettings", map("currencyCode", currency, "enabledPresentmentCurrencies", currencies));
                        }))
                .type("Customer", t -> t
                        .dataFetcher("defaultAddress", e -> address(src(e), (String) src(e).get("defaultAddressId")))
                        .dataFetcher("addresses", e -> page(list(src(e).get("addresses")), e))
                        .dataFetcher("orders", e -> page(list(src(e).get("orders")), e)))
                .type("Product", t -> t
                        .dataFetcher("variants", e -> page(list(src(e).get("variantList")), e))
                        .dataFetcher("priceRange", e -> map("minVariantPrice", money(list(src(e).get("variantList")).stream()
                                .map(v -> price(v, currency)).min(Comparator.naturalOrder()).orElseThrow(), currency))))
                .type("ProductVariant", t -> t
                        .dataFetcher("image", e -> map("transformedSrc", base(e) + src(e).get("imagePath")))
                        .dataFetcher("priceV2", e -> money(price(src(e), currency), currency))
                        .dataFetcher("compareAtPriceV2", e -> compareAt(src(e), currency))
                        .dataFetcher("presentmentPrices", e -> {
                            List<String> codes = arg(e, "presentmentCurrencies");
                            List<Map<String, Object>> pairs = currencies.stream().filter(c -> codes == null || codes.contains(c))
                                    .map(c -> map("id", c, "price", money(price(src(e), c), c), "compareAtPrice", compareAt(src(e), c)))
                                    .collect(Collectors.toList());
                            return page(pairs, e);
                        }))
                .type("Mutation", t -> t
                        .dataFetcher("customerAccessTokenCreate", this::tokenCreate)
                        .dataFetcher("customerCreate", this::customerCreate)
                        .dataFetcher("customerRecover", this::customerRecover)
                        .dataFetcher("customerUpdate", this::customerUpdate)
                        .dataFetcher("customerAddressCreate", this::addressCreate)
                        .dataFetcher("customerAddressUpdate", this::addressUpdate)
                        .dataFetcher("customerAddressDelete", this::addressDelete)
                        .dataFetcher("customerDefaultAddressUpdate", this::defaultAddressUpdate)
                        .dataFetcher("checkoutCreate", this::checkoutCreate)
                        .dataFetcher("checkoutCustomerAssociateV2", this::checkoutAssociate))
                .build();
    }

    private Map<String, Object> compareAt(Map<String, Object> variant, String code) {
        Map<String, BigDecimal> m = (Map<String, BigDecimal>) variant.get("compareAt");
        return m == null ? null : money(m.get(code), code);
    }

    private List<String> distinct(java.util.function.Function<Map<String, Object>, List<String>> of) {
        TreeSet<String> s = new TreeSet<>();
        products.forEach(p -> s.addAll(of.apply(p)));
        return new ArrayList<>(s);
    }

    // ---- product search: `field:value` terms, `field:[a, b]` lists, AND (or a space), OR, parentheses ----

    private List<Map<String, Object>> search(String query, String sortKey, Boolean reverse) {
        Predicate<Map<String, Object>> match = query == null || query.isBlank() ? p -> true : new Search(query).parse();
        List<Map<String, Object>> found = products.stream().filter(match).collect(Collectors.toList());
        // Only TITLE, BEST_SELLING and PRICE change the order. Any other sort key Shopify offers,
        // such as CREATED_AT, VENDOR or RELEVANCE, leaves products in load order, and reverse is
        // still applied to that order.
        Comparator<Map<String, Object>> order = null;
        if ("TITLE".equals(sortKey)) order = Comparator.comparing(p -> ((String) p.get("title")).toLowerCase());
        if ("BEST_SELLING".equals(sortKey)) order = Comparator.comparing(p -> -(Integer) p.get("sold"));
        if ("PRICE".equals(sortKey)) order = Comparator.comparing(p -> list(p.get("variantList")).stream()
                .map(v -> price(v, currency)).min(Comparator.naturalOrder()).orElseThrow());
        if (order != null) found.sort(order);
        if (Boolean.TRUE.equals(reverse)) java.util.Collections.reverse(found);
        return found;
    }

    private static final class Search {
        private static final Pattern TOKEN = Pattern.compile(
                "\\(|\\)|\\w+:(?:\\[[^\\]]*\\]|\"[^\"]*\"|'[^']*'|[^\\s()]+)|\"[^\"]*\"|[^\\s()]+");
        private final List<String> tokens = new ArrayList<>();
        private int at;

        Search(String query) {
            Matcher m = TOKEN.matcher(query);
            while (m.find()) tokens.add(m.group());
        }

        Predicate<Map<String, Object>> parse() {
            Predicate<Map<String, Object>> p = or();
            if (at < tokens.size()) throw new IllegalArgumentException("Invalid search query");
            return p;
        }

        private Predicate<Map<String, Object>> or() {
            Predicate<Map<String, Object>> p = and();
            while (at < tokens.size() && tokens.get(at).equals("OR")) {
                at++;
                p = p.or(and());
            }
            return p;
        }

        private Predicate<Map<String, Object>> and() {
            Predicate<Map<String, Object>> p = atom();
            while (at < tokens.size() && !tokens.get(at).equals("OR") && !tokens.get(at).equals(")")) {
                if (tokens.get(at).equals("AND")) at++;
                p = p.and(atom());
            }
            return p;
        }

        private Predicate<Map<String, Object>> atom() {
            if (at >= tokens.size()) throw new IllegalArgumentException("Invalid search query");
            String t = tokens.get(at++);
            if (t.equals("(")) {
                Predicate<Map<String, Object>> p = or();
                if (at >= tokens.size() || !tokens.get(at++).equals(")")) throw new IllegalArgumentException("Invalid search query");
                return p;
            }
            int colon = t.indexOf(':');
            String field = colon < 0 ? "title" : t.substring(0, colon);
            String value = t.substring(colon + 1).replaceAll("^[\"'\\[]|[\"'\\]]$", "");
            List<String> values = List.of(value.split("\\s*,\\s*"));
            return p -> values.stream().anyMatch(v -> term(p, field, v));
        }

        private static boolean term(Map<String, Object> p, String field, String v) {
            switch (field) {
                case "product_type": return v.equalsIgnoreCase((String) p.get("productType"));
                case "tag": return ((List<String>) p.get("tags")).stream().anyMatch(v::equalsIgnoreCase);
                case "title": return ((String) p.get("title")).toLowerCase().contains(v.toLowerCase());
                // Only product_type, tag and title are searched, and a bare word matches titles by
                // substring. Any other field, such as vendor, which Shopify's product search
                // supports, matches no product here.
                default: return false;
            }
        }
    }

    // ---- customers ----

    static Map<String, Object> payload(String key, Object value, String errorsKey, List<Map<String, Object>> errors) {
        return map(key, errors.isEmpty() ? value : null, errorsKey, errors);
    }

    static List<Map<String, Object>> error(String message, String... field) {
        return new ArrayList<>(List.of(map("field", field.length == 0 ? null : List.of(field), "message", message)));
    }

    private Map<String, Object> byEmail(String email) {
        return customers.stream().filter(c -> email != null && email.equalsIgnoreCase((String) c.get("email"))).findFirst().orElse(null);
    }

    /** The user errors of a customer input: `self` is the customer being updated, null on create. */
    private List<Map<String, Object>> check(Map<String, Object> in, Map<String, Object> self, String prefix) {
        List<Map<String, Object>> errors = new ArrayList<>();
        String email = (String) in.get("email"), phone = (String) in.get("phone"), password = (String) in.get("password");
        if (in.containsKey("email") && (email == null || !EMAIL.matcher(email).matches())) {
            errors.addAll(error("Email is invalid", prefix, "email"));
        } else if (email != null && byEmail(email) != null && byEmail(email) != self) {
            errors.addAll(error("Email has already been taken", prefix, "email"));
        }
        if (password != null && password.length() < 5) {
            errors.addAll(error("Password is too short (minimum is 5 characters)", prefix, "password"));
        }
        if (phone != null && !phone.isEmpty()) {
            if (!PHONE.matcher(phone.replaceAll("[\\s()-]", "")).matches()) {
                errors.addAll(error("Phone is invalid", prefix, "phone"));
            } else if (customers.stream().anyMatch(c -> c != self && phone.equals(c.get("phone")))) {
                errors.addAll(error("Phone has already been taken", prefix, "phone"));
            }
        }
        return errors;
    }

    private static void copy(Map<String, Object> in, Map<String, Object> to, String... keys) {
        for (String k : keys) if (in.containsKey(k)) to.put(k, "".equals(in.get(k)) ? null : in.get(k));
    }

    private Object tokenCreate(DataFetchingEnvironment e) {
        Map<String, Object> in = arg(e, "input");
        Map<String, Object> c = byEmail((String) in.get("email"));
        if (c == null || !c.get("password").equals(in.get("password"))) {
            return payload("customerAccessToken", null, "customerUserErrors", error("Unidentified customer"));
        }
        String t = newKey();
        tokens.put(t, c);
        // expiresAt is reported but never checked: customer() and the customer query accept a
        // token of any age. Shopify stops accepting a customer access token once it has expired.
        return payload("customerAccessToken", map("accessToken", t, "expiresAt", Instant.now().plus(30, ChronoUnit.DAYS).toString()),
                "customerUserErrors", List.of());
    }

    private Object customerCreate(DataFetchingEnvironment e) {
        Map<String, Object> in = arg(e, "input");
        List<Map<String, Object>> errors = check(in, null, "input");
        if (!errors.isEmpty()) return payload("customer", null, "customerUserErrors", errors);
        Map<String, Object> c = map("id", GID + "Customer/" + nextId++, "addresses", new ArrayList<>(), "orders", new ArrayList<>());
        copy(in, c, "firstName", "lastName", "email", "phone", "password");
        customers.add(c);
        return payload("customer", c, "customerUserErrors", errors);
    }

    private Object customerRecover(DataFetchingEnvironment e) {
        Map<String, Object> c = byEmail(arg(e, "email"));
        if (c == null) return map("customerUserErrors", error("Could not find customer", "email"));
        // Only a reset token is stored on the customer. Shopify sends the customer a
        // password-reset email at this point, and nothing in this stub sends mail.
        c.put("resetToken", newKey());
        return map("customerUserErrors", List.of());
    }

    /** The customer of the access token, or the user error when there is none. */
    private Map<String, Object> customer(DataFetchingEnvironment e, List<Map<String, Object>> errors) {
        Map<String, Object> c = tokens.get(arg(e, "customerAccessToken"));
        if (c == null) errors.addAll(error("Unidentified customer", "customerAccessToken"));
        return c;
    }

    private Object customerUpdate(DataFetchingEnvironment e) {
        List<Map<String, Object>> errors = new ArrayList<>();
        Map<String, Object> c = customer(e, errors), in = arg(e, "customer");
        if (c != null) errors.addAll(check(in, c, "customer"));
        if (errors.isEmpty()) copy(in, c, "firstName", "lastName", "email", "phone", "password");
        return payload("customer", c, "customerUserErrors", errors);
    }

    // ---- addresses ----

    private static final String[] ADDRESS = {"firstName", "lastName", "company", "address1", "address2", "city", "province", "country", "zip", "phone"};

    private static Map<String, Object> address(Map<String, Object> customer, String id) {
        return list(customer.get("addresses")).stream().filter(a -> a.get("id").equals(id)).findFirst().orElse(null);
    }

    /** The customer's address named by argument `idArg`, or the user error when there is none. */
    private Map<String, Object> ownAddress(DataFetchingEnvironment e, String idArg, List<Map<String, Object>> errors) {
        Map<String, Object> c = customer(e, errors);
        Map<String, Object> a = c == null ? null : address(c, arg(e, idArg));
        if (c != null && a == null) errors.addAll(error("Address does not exist", idArg));
        return a;
    }

    private List<Map<String, Object>> checkAddress(Map<String, Object> in) {
        String phone = (String) in.get("phone");
        return phone == null || phone.isEmpty() || PHONE.matcher(phone.replaceAll("[\\s()-]", "")).matches()
                ? new ArrayList<>() : error("Phone is invalid", "address", "phone");
    }

    private Object addressCreate(DataFetchingEnvironment e) {
        List<Map<String, Object>> errors = new ArrayList<>();
        Map<String, Object> c = customer(e, errors), in = arg(e, "address");
        errors.addAll(checkAddress(in));
        if (!errors.isEmpty()) return payload("customerAddress", null, "customerUserErrors", errors);
        Map<String, Object> a = map("id", GID + "MailingAddress/" + nextId++);
        copy(in, a, ADDRESS);
        list(c.get("addresses")).add(a);
        c.putIfAbsent("defaultAddressId", a.get("id"));
        return payload("customerAddress", a, "customerUserErrors", errors);
    }

    private Object addressUpdate(DataFetchingEnvironment e) {
        List<Map<String, Object>> errors = new ArrayList<>();
        Map<String, Object> a = ownAddress(e, "id", errors), in = arg(e, "address");
        errors.addAll(checkAddress(in));
        if (errors.isEmpty()) copy(in, a, ADDRESS);
        return payload("customerAddress", a, "customerUserErrors", errors);
    }

    private Object addressDelete(DataFetchingEnvironment e) {
        List<Map<String, Object>> errors = new ArrayList<>();
        Map<String, Object> a = ownAddress(e, "id", errors);
        if (errors.isEmpty()) {
            Map<String, Object> c = tokens.get(arg(e, "customerAccessToken"));
            List<Map<String, Object>> all = list(c.get("addresses"));
            all.remove(a);
            if (a.get("id").equals(c.get("defaultAddressId"))) c.put("defaultAddressId", all.isEmpty() ? null : all.get(0).get("id"));
        }
        return payload("deletedCustomerAddressId", a == null ? null : a.get("id"), "customerUserErrors", errors);
    }

    private Object defaultAddressUpdate(DataFetchingEnvironment e) {
        List<Map<String, Object>> errors = new ArrayList<>();
        Map<String, Object> a = ownAddress(e, "addressId", errors);
        Map<String, Object> c = tokens.get(arg(e, "customerAccessToken"));
        if (errors.isEmpty()) c.put("defaultAddressId", a.get("id"));
        return payload("customer", c, "customerUserErrors", errors);
    }

    // ---- checkouts and orders ----

    private Object checkoutCreate(DataFetchingEnvironment e) {
        Map<String, Object> in = arg(e, "input");
        List<Map<String, Object>> errors = new ArrayList<>(), lines = new ArrayList<>();
        List<Map<String, Object>> items = in.get("lineItems") == null ? List.of() : list(in.get("lineItems"));
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> v = variants.get(items.get(i).get("variantId"));
            int quantity = (Integer) items.get(i).get("quantity");
            String n = String.valueOf(i);
            if (v == null) {
                errors.addAll(error("Variant is invalid", "input", "lineItems", n, "variantId"));
            } else if (quantity < 1) {
                errors.addAll(error("Quantity must be greater than or equal to 1", "input", "lineItems", n, "quantity"));
            } else if (quantity > (Integer) v.get("quantityAvailable")) {
                errors.addAll(error("Not enough items available. Only " + v.get("quantityAvailable") + " left.", "input", "lineItems", n, "quantity"));
            } else {
                lines.add(map("variant", v, "quantity", quantity));
            }
        }
        String code = Objects.requireNonNullElse((String) in.get("presentmentCurrencyCode"), currency);
        if (!currencies.contains(code)) errors.addAll(error("Currency is not supported", "input", "presentmentCurrencyCode"));
        String key = newKey();
        Map<String, Object> checkout = map("id", GID + "Checkout/" + key, "webUrl", base(e) + "/checkouts/" + key, "key", key,
                "lines", lines, "email", in.get("email"), "shippingAddress", in.get("shippingAddress"), "currency", code);
        if (errors.isEmpty()) checkouts.put(key, checkout);
        return payload("checkout", checkout, "checkoutUserErrors", errors);
    }

    private Object checkoutAssociate(DataFetchingEnvironment e) {
        List<Map<String, Object>> errors = new ArrayList<>();
        String id = arg(e, "checkoutId");
        Map<String, Object> checkout = checkouts.get(id.substring(id.lastIndexOf('/') + 1));
        if (!id.startsWith(GID + "Checkout/") || checkout == null) errors.addAll(error("Checkout does not exist", "checkoutId"));
        Map<String, Object> c = customer(e, errors);
        if (errors.isEmpty()) {
            checkout.put("customer", c);
            checkout.putIfAbsent("email", c.get("email"));
        }
        return payload("checkout", checkout, "checkoutUserErrors", errors);
    }

    static BigDecimal total(Map<String, Object> checkout) {
        return list(checkout.get("lines")).stream()
                .map(l -> price((Map<String, Object>) l.get("variant"), (String) checkout.get("currency"))
                        .multiply(BigDecimal.valueOf((Integer) l.get("quantity"))))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Pays a checkout: takes the stock, makes the order (the customer's, when one is attached). Null when stock is short. */
    synchronized Map<String, Object> pay(Map<String, Object> checkout, String base) {
        if (checkout.get("order") != null) return (Map<String, Object>) checkout.get("order");
        List<Map<String, Object>> lines = list(checkout.get("lines"));
        for (Map<String, Object> l : lines) {
            if ((Integer) l.get("quantity") > (Integer) ((Map<String, Object>) l.get("variant")).get("quantityAvailable")) return null;
        }
        for (Map<String, Object> l : lines) {
            Map<String, Object> v = (Map<String, Object>) l.get("variant");
            Map<String, Object> p = (Map<String, Object>) v.get("product");
            v.put("quantityAvailable", (Integer) v.get("quantityAvailable") - (Integer) l.get("quantity"));
            p.put("sold", (Integer) p.get("sold") + (Integer) l.get("quantity"));
        }
        int number = nextOrderNumber++;
        String key = newKey();
        Map<String, Object> order = map("id", GID + "Order/" + number, "name", "#" + number, "orderNumber", number,
                "processedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(), "statusUrl", base + "/orders/" + key,
                "totalPriceV2", money(total(checkout), (String) checkout.get("currency")), "checkout", checkout);
        orders.put(key, order);
        checkout.put("order", order);
        Map<String, Object> c = (Map<String, Object>) checkout.get("customer");
        if (c != null) list(c.get("orders")).add(order);
        return order;
    }
}
