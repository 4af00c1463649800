// STAND-IN for com.shopify.buy3.Storefront of the Shopify Mobile Buy SDK, which no registry here
// serves. It holds only the Storefront API types and members this project calls, under the SDK's
// names, on the served GraphQL support library (com.shopify.graphql.support): query builders write
// the GraphQL text, response classes parse the JSON answer. Java, like the SDK, so Kotlin sees
// platform types. Builders of one shape share a class (ConnectionQuery, PayloadQuery, Args).
package com.shopify.buy3;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.shopify.graphql.support.AbstractResponse;
import com.shopify.graphql.support.Arguments;
import com.shopify.graphql.support.ID;
import com.shopify.graphql.support.Query;
import com.shopify.graphql.support.SchemaViolationError;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class Storefront {

    /** The selection of one field: the SDK's XxxQueryDefinition interfaces, as one generic one. */
    public interface Def<Q> {
        void define(Q query);
    }

    public static QueryRootQuery query(Def<QueryRootQuery> def) {
        StringBuilder b = new StringBuilder("{");
        QueryRootQuery q = new QueryRootQuery(b);
        def.define(q);
        b.append('}');
        return q;
    }

    public static MutationQuery mutation(Def<MutationQuery> def) {
        StringBuilder b = new StringBuilder("mutation{");
        MutationQuery q = new MutationQuery(b);
        def.define(q);
        b.append('}');
        return q;
    }

    static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof String || v instanceof ID) {
            Query.appendQuotedString(b, v.toString());
        } else if (v instanceof Enum) {
            b.append(((Enum<?>) v).name());
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                b.append(sep);
                write(b, o);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof Input) {
            ((Input<?>) v).appendTo(b);
        } else {
            b.append(v);
        }
    }

    // ---- query builders ----

    public abstract static class Sel<T extends Sel<T>> extends Query<T> {
        Sel(StringBuilder b) {
            super(b);
        }

        @SuppressWarnings("unchecked")
        T f(String name) {
            startField(name);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        <S> T f(String name, Def<Args> args, Function<StringBuilder, S> mk, Def<S> def) {
            startField(name);
            if (args != null) {
                Args a = new Args(_queryBuilder);
                args.define(a);
                Arguments.end(a);
            }
            _queryBuilder.append('{');
            def.define(mk.apply(_queryBuilder));
            _queryBuilder.append('}');
            return (T) this;
        }

        @Override
        public String toString() {
            return _queryBuilder.toString();
        }
    }

    /** Field arguments (the SDK's XxxArguments classes, as one). */
    public static class Args extends Arguments {
        private final StringBuilder b;

        Args(StringBuilder b) {
            super(b, true);
            this.b = b;
        }

        Args arg(String name, Object value) {
            startArgument(name);
            write(b, value);
            return this;
        }

        public Args first(Integer v) { return arg("first", v); }
        public Args after(String v) { return arg("after", v); }
        public Args query(String v) { return arg("query", v); }
        public Args sortKey(ProductSortKeys v) { return arg("sortKey", v); }
        public Args reverse(Boolean v) { return arg("reverse", v); }
        public Args presentmentCurrencies(List<CurrencyCode> v) { return arg("presentmentCurrencies", v); }
    }

    static Def<Args> args(String name, Object value) {
        return a -> a.arg(name, value);
    }

    public static class QueryRootQuery extends Sel<QueryRootQuery> {
        QueryRootQuery(StringBuilder b) { super(b); }

        public QueryRootQuery customer(String customerAccessToken, Def<CustomerQuery> def) {
            return f("customer", args("customerAccessToken", customerAccessToken), CustomerQuery::new, def);
        }
        public QueryRootQuery node(ID id, Def<NodeQuery> def) {
            return f("node", args("id", id), NodeQuery::new, def);
        }
        public QueryRootQuery products(Def<Args> args, Def<ConnectionQuery<ProductQuery>> def) {
            return f("products", args, ConnectionQuery.of(ProductQuery::new), def);
        }
        public QueryRootQuery productTags(int first, Def<ConnectionQuery<Void>> def) {
            return f("productTags", args("first", first), ConnectionQuery.of(null), def);
        }
        public QueryRootQuery productTypes(int first, Def<ConnectionQuery<Void>> def) {
            return f("productTypes", args("first", first), ConnectionQuery.of(null), def);
        }
        public QueryRootQuery shop(Def<ShopQuery> def) { return f("shop", null, ShopQuery::new, def); }
    }

    public static class MutationQuery extends Sel<MutationQuery> {
        MutationQuery(StringBuilder b) { super(b); }

        private MutationQuery payload(String name, Def<Args> args, Def<PayloadQuery> def) {
            return f(name, args, PayloadQuery::new, def);
        }
        public MutationQuery customerAccessTokenCreate(CustomerAccessTokenCreateInput input, Def<PayloadQuery> def) {
            return payload("customerAccessTokenCreate", args("input", input), def);
        }
        public MutationQuery customerCreate(CustomerCreateInput input, Def<PayloadQuery> def) {
            return payload("customerCreate", args("input", input), def);
        }
        public MutationQuery customerRecover(String email, Def<PayloadQuery> def) {
            return payload("customerRecover", args("email", email), def);
        }
        public MutationQuery customerUpdate(String customerAccessToken, CustomerUpdateInput customer, Def<PayloadQuery> def) {
            return payload("customerUpdate", a -> a.arg("customerAccessToken", customerAccessToken).arg("customer", customer), def);
        }
        public MutationQuery customerAddressCreate(String customerAccessToken, MailingAddressInput address, Def<PayloadQuery> def) {
            return payload("customerAddressCreate", a -> a.arg("customerAccessToken", customerAccessToken).arg("address", address), def);
        }
        public MutationQuery customerAddressUpdate(String customerAccessToken, ID id, MailingAddressInput address, Def<PayloadQuery> def) {
            return payload("customerAddressUpdate", a -> a.arg("customerAccessToken", customerAccessToken).arg("id", id).arg("address", address), def);
        }
        public MutationQuery customerAddressDelete(ID id, String customerAccessToken, Def<PayloadQuery> def) {
            return payload("customerAddressDelete", a -> a.arg("id", id).arg("customerAccessToken", customerAccessToken), def);
        }
        public MutationQuery customerDefaultAddressUpdate(String customerAccessToken, ID addressId, Def<PayloadQuery> def) {
            return payload("customerDefaultAddressUpdate", a -> a.arg("customerAccessToken", customerAccessToken).arg("addressId", addressId), def);
        }
        public MutationQuery checkoutCreate(CheckoutCreateInput input, Def<PayloadQuery> def) {
            return payload("checkoutCreate", args("input", input), def);
        }
        public MutationQuery checkoutCustomerAssociateV2(ID checkoutId, String customerAccessToken, Def<PayloadQuery> def) {
            return payload("checkoutCustomerAssociateV2", a -> a.arg("checkoutId", checkoutId).arg("customerAccessToken", customerAccessToken), def);
        }
    }

    /** Selection on any mutation payload. */
    public static class PayloadQuery extends Sel<PayloadQuery> {
        PayloadQuery(StringBuilder b) { super(b); }

        public PayloadQuery customer(Def<CustomerQuery> def) { return f("customer", null, CustomerQuery::new, def); }
        public PayloadQuery customerAccessToken(Def<CustomerAccessTokenQuery> def) {
            return f("customerAccessToken", null, CustomerAccessTokenQuery::new, def);
        }
        public PayloadQuery customerAddress(Def<MailingAddressQuery> def) { return f("customerAddress", null, MailingAddressQuery::new, def); }
        public PayloadQuery deletedCustomerAddressId() { return f("deletedCustomerAddressId"); }
        public PayloadQuery customerUserErrors(Def<UserErrorQuery> def) { return f("customerUserErrors", null, UserErrorQuery::new, def); }
        public PayloadQuery checkout(Def<CheckoutQuery> def) { return f("checkout", null, CheckoutQuery::new, def); }
        public PayloadQuery checkoutUserErrors(Def<UserErrorQuery> def) { return f("checkoutUserErrors", null, UserErrorQuery::new, def); }
    }

    public static class UserErrorQuery extends Sel<UserErrorQuery> {
        UserErrorQuery(StringBuilder b) { super(b); }
        public UserErrorQuery field() { return f("field"); }
        public UserErrorQuery message() { return f("message"); }
    }

    public static class CustomerAccessTokenQuery extends Sel<CustomerAccessTokenQuery> {
        CustomerAccessTokenQuery(StringBuilder b) { super(b); }
        public CustomerAccessTokenQuery accessToken() { return f("accessToken"); }
        public CustomerAccessTokenQuery expiresAt() { return f("expiresAt"); }
    }

    public static class CheckoutQuery extends Sel<CheckoutQuery> {
        CheckoutQuery(StringBuilder b) { super(b); }
        public CheckoutQuery id() { return f("id"); }
        public CheckoutQuery webUrl() { return f("webUrl"); }
    }

    /** Selection on a connection (XxxConnection) and its edges; N is the node's selection. */
    public static class ConnectionQuery<N> extends Sel<ConnectionQuery<N>> {
        private final Function<StringBuilder, N> node;

        ConnectionQuery(StringBuilder b, Function<StringBuilder, N> node) {
            super(b);
            this.node = node;
        }

        static <N> Function<StringBuilder, ConnectionQuery<N>> of(Function<StringBuilder, N> node) {
            return b -> new ConnectionQuery<>(b, node);
        }

        public ConnectionQuery<N> pageInfo(Def<PageInfoQuery> def) { return f("pageInfo", null, PageInfoQuery::new, def); }
        public ConnectionQuery<N> edges(Def<EdgeQuery<N>> def) {
            return f("edges", null, b -> new EdgeQuery<>(b, node), def);
        }
    }

    public static class EdgeQuery<N> extends Sel<EdgeQuery<N>> {
        private final Function<StringBuilder, N> node;

        EdgeQuery(StringBuilder b, Function<StringBuilder, N> node) {
            super(b);
            this.node = node;
        }

        public EdgeQuery<N> cursor() { return f("cursor"); }
        /** A node of scalar type (StringEdge). */
        public EdgeQuery<N> node() { return f("node"); }
        public EdgeQuery<N> node(Def<N> def) { return f("node", null, node, def); }
    }

    public static class PageInfoQuery extends Sel<PageInfoQuery> {
        PageInfoQuery(StringBuilder b) { super(b); }
        public PageInfoQuery hasNextPage() { return f("hasNextPage"); }
    }

    public static class CustomerQuery extends Sel<CustomerQuery> {
        CustomerQuery(StringBuilder b) { super(b); }
        public CustomerQuery id() { return f("id"); }
        public CustomerQuery firstName() { return f("firstName"); }
        public CustomerQuery lastName() { return f("lastName"); }
        public CustomerQuery email() { return f("email"); }
        public CustomerQuery phone() { return f("phone"); }
        public CustomerQuery defaultAddress(Def<MailingAddressQuery> def) { return f("defaultAddress", null, MailingAddressQuery::new, def); }
        public CustomerQuery addresses(Def<Args> args, Def<ConnectionQuery<MailingAddressQuery>> def) {
            return f("addresses", args, ConnectionQuery.of(MailingAddressQuery::new), def);
        }
        public CustomerQuery orders(Def<Args> args, Def<ConnectionQuery<OrderQuery>> def) {
            return f("orders", args, ConnectionQuery.of(OrderQuery::new), def);
        }
    }

    public static class MailingAddressQuery extends Sel<MailingAddressQuery> {
        MailingAddressQuery(StringBuilder b) { super(b); }
        public MailingAddressQuery id() { return f("id"); }
        public MailingAddressQuery firstName() { return f("firstName"); }
        public MailingAddressQuery lastName() { return f("lastName"); }
        public MailingAddressQuery company() { return f("company"); }
        public MailingAddressQuery address1() { return f("address1"); }
        public MailingAddressQuery address2() { return f("address2"); }
        public MailingAddressQuery city() { return f("city"); }
        public MailingAddressQuery province() { return f("province"); }
        public MailingAddressQuery country() { return f("country"); }
        public MailingAddressQuery zip() { return f("zip"); }
        public MailingAddressQuery phone() { return f("phone"); }
    }

    public static class OrderQuery extends Sel<OrderQuery> {
        OrderQuery(StringBuilder b) { super(b); }
        public OrderQuery id() { return f("id"); }
        public OrderQuery name() { return f("name"); }
        public OrderQuery orderNumber() { return f("orderNumber"); }
        public OrderQuery processedAt() { return f("processedAt"); }
        public OrderQuery statusUrl() { return f("statusUrl"); }
        public OrderQuery totalPriceV2(Def<MoneyV2Query> def) { return f("totalPriceV2", null, MoneyV2Query::new, def); }
    }

    public static class MoneyV2Query extends Sel<MoneyV2Query> {
        MoneyV2Query(StringBuilder b) { super(b); }
        public MoneyV2Query amount() { return f("amount"); }
        public MoneyV2Query currencyCode() { return f("currencyCode"); }
    }

    public static class NodeQuery extends Sel<NodeQuery> {
        NodeQuery(StringBuilder b) {
            super(b);
            f("__typename");
            f("id");
        }

        public NodeQuery onProduct(Def<ProductQuery> def) {
            startInlineFragment("Product");
            def.define(new ProductQuery(_queryBuilder));
            _queryBuilder.append('}');
            return this;
        }
    }

    public static class ProductQuery extends Sel<ProductQuery> {
        ProductQuery(StringBuilder b) { super(b); }
        public ProductQuery id() { return f("id"); }
        public ProductQuery title() { return f("title"); }
        public ProductQuery description() { return f("description"); }
        public ProductQuery tags() { return f("tags"); }
        public ProductQuery options(Def<ProductOptionQuery> def) { return f("options", null, ProductOptionQuery::new, def); }
        public ProductQuery priceRange(Def<ProductPriceRangeQuery> def) { return f("priceRange", null, ProductPriceRangeQuery::new, def); }
        public ProductQuery variants(Def<Args> args, Def<ConnectionQuery<ProductVariantQuery>> def) {
            return f("variants", args, ConnectionQuery.of(ProductVariantQuery::new), def);
        }
    }

    public static class ProductOptionQuery extends Sel<ProductOptionQuery> {
        ProductOptionQuery(StringBuilder b) { super(b); }
        public ProductOptionQuery name() { return f("name"); }
        public ProductOptionQuery values() { return f("values"); }
    }

    public static class ProductPriceRangeQuery extends Sel<ProductPriceRangeQuery> {
        ProductPriceRangeQuery(StringBuilder b) { super(b); }
        public ProductPriceRangeQuery minVariantPrice(Def<MoneyV2Query> def) { return f("minVariantPrice", null, MoneyV2Query::new, def); }
    }

    public static class ProductVariantQuery extends Sel<ProductVariantQuery> {
        ProductVariantQuery(StringBuilder b) { super(b); }
        public ProductVariantQuery id() { return f("id"); }
        public ProductVariantQuery title() { return f("title"); }
        public ProductVariantQuery quantityAvailable() { return f("quantityAvailable"); }
        public ProductVariantQuery image(Def<ImageQuery> def) { return f("image", null, ImageQuery::new, def); }
        public ProductVariantQuery priceV2(Def<MoneyV2Query> def) { return f("priceV2", null, MoneyV2Query::new, def); }
        public ProductVariantQuery compareAtPriceV2(Def<MoneyV2Query> def) { return f("compareAtPriceV2", null, MoneyV2Query::new, def); }
        public ProductVariantQuery selectedOptions(Def<SelectedOptionQuery> def) { return f("selectedOptions", null, SelectedOptionQuery::new, def); }
        public ProductVariantQuery presentmentPrices(Def<Args> args, Def<ConnectionQuery<ProductVariantPricePairQuery>> def) {
            return f("presentmentPrices", args, ConnectionQuery.of(ProductVariantPricePairQuery::new), def);
        }
    }

    public static class ImageQuery extends Sel<ImageQuery> {
        ImageQuery(StringBuilder b) { super(b); }
        public ImageQuery transformedSrc() { return f("transformedSrc"); }
    }

    public static class SelectedOptionQuery extends Sel<SelectedOptionQuery> {
        SelectedOptionQuery(StringBuilder b) { super(b); }
        public SelectedOptionQuery name() { return f("name"); }
        public SelectedOptionQuery value() { return f("value"); }
    }

    public static class ProductVariantPricePairQuery extends Sel<ProductVariantPricePairQuery> {
        ProductVariantPricePairQuery(StringBuilder b) { super(b); }
        public ProductVariantPricePairQuery price(Def<MoneyV2Query> def) { return f("price", null, MoneyV2Query::new, def); }
        public ProductVariantPricePairQuery compareAtPrice(Def<MoneyV2Query> def) { return f("compareAtPrice", null, MoneyV2Query::new, def); }
    }

    public static class ShopQuery extends Sel<ShopQuery> {
        ShopQuery(StringBuilder b) { super(b); }
        public ShopQuery privacyPolicy(Def<ShopPolicyQuery> def) { return f("privacyPolicy", null, ShopPolicyQuery::new, def); }
        public ShopQuery paymentSettings(Def<PaymentSettingsQuery> def) { return f("paymentSettings", null, PaymentSettingsQuery::new, def); }
    }

    public static class ShopPolicyQuery extends Sel<ShopPolicyQuery> {
        ShopPolicyQuery(StringBuilder b) { super(b); }
        public ShopPolicyQuery title() { return f("title"); }
        public ShopPolicyQuery url() { return f("url"); }
    }

    public static class PaymentSettingsQuery extends Sel<PaymentSettingsQuery> {
        PaymentSettingsQuery(StringBuilder b) { super(b); }
        public PaymentSettingsQuery currencyCode() { return f("currencyCode"); }
        public PaymentSettingsQuery enabledPresentmentCurrencies() { return f("enabledPresentmentCurrencies"); }
    }

    // ---- responses ----

    /**
     * A response object: parses each field of the JSON answer into the type its getter declares
     * (String, Integer, Boolean, ID, CurrencyCode, a response class, or a List of those).
     */
    public abstract static class Obj<T extends Obj<T>> extends AbstractResponse<T> {
        Obj(JsonObject fields) throws SchemaViolationError {
            for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
                responseData.put(e.getKey(), parse(e.getValue(), type(getFieldName(e.getKey())), e.getKey()));
            }
        }

        private Type type(String field) throws SchemaViolationError {
            if (field.equals("__typename")) return String.class;
            try {
                return getClass().getMethod("get" + Character.toUpperCase(field.charAt(0)) + field.substring(1))
                        .getGenericReturnType();
            } catch (NoSuchMethodException e) {
                throw new SchemaViolationError(this, field, null);
            }
        }

        private Object parse(JsonElement v, Type t, String key) throws SchemaViolationError {
            if (v.isJsonNull()) return null;
            if (t instanceof ParameterizedType) {
                ArrayList<Object> list = new ArrayList<>();
                for (JsonElement x : jsonAsArray(v, key)) {
                    list.add(parse(x, ((ParameterizedType) t).getActualTypeArguments()[0], key));
                }
                return list;
            }
            Class<?> c = (Class<?>) t;
            if (c == String.class) return jsonAsString(v, key);
            if (c == Integer.class) return jsonAsInteger(v, key);
            if (c == Boolean.class) return jsonAsBoolean(v, key);
            if (c == ID.class) return new ID(jsonAsString(v, key));
            if (c == CurrencyCode.class) return CurrencyCode.fromGraphQl(jsonAsString(v, key));
            JsonObject o = jsonAsObject(v, key);
            try {
                // A node's class is taken from its __typename. In this stub, any type name without
                // a nested class here fails as a SchemaViolationError, and of the classes here
                // only Product implements Node. The SDK instead parses a node of a type it does
                // not handle as an UnknownNode.
                if (c == Node.class) {
                    c = Class.forName(Storefront.class.getName() + "$" + jsonAsString(o.get("__typename"), key));
                }
                return c.getConstructor(JsonObject.class).newInstance(o);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof SchemaViolationError) throw (SchemaViolationError) e.getCause();
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new SchemaViolationError(this, key, v);
            }
        }

        @SuppressWarnings("unchecked")
        <X> X v(String field) {
            return (X) get(field);
        }

        @Override
        public boolean unwrapsToObject(String key) {
            try {
                Type t = type(getFieldName(key));
                return t instanceof Class && AbstractResponse.class.isAssignableFrom((Class<?>) t);
            } catch (SchemaViolationError e) {
                return false;
            }
        }
    }

    public interface Node extends com.shopify.graphql.support.Node {
    }

    public static class QueryRoot extends Obj<QueryRoot> {
        public QueryRoot(JsonObject f) throws SchemaViolationError { super(f); }
        public Customer getCustomer() { return v("customer"); }
        public Node getNode() { return v("node"); }
        public ProductConnection getProducts() { return v("products"); }
        public StringConnection getProductTags() { return v("productTags"); }
        public StringConnection getProductTypes() { return v("productTypes"); }
        public Shop getShop() { return v("shop"); }
    }

    public static class Mutation extends Obj<Mutation> {
        public Mutation(JsonObject f) throws SchemaViolationError { super(f); }
        public CustomerAccessTokenCreatePayload getCustomerAccessTokenCreate() { return v("customerAccessTokenCreate"); }
        public CustomerCreatePayload getCustomerCreate() { return v("customerCreate"); }
        public CustomerRecoverPayload getCustomerRecover() { return v("customerRecover"); }
        public CustomerUpdatePayload getCustomerUpdate() { return v("customerUpdate"); }
        public CustomerAddressCreatePayload getCustomerAddressCreate() { return v("customerAddressCreate"); }
        public CustomerAddressUpdatePayload getCustomerAddressUpdate() { return v("customerAddressUpdate"); }
        public CustomerAddressDeletePayload getCustomerAddressDelete() { return v("customerAddressDelete"); }
        public CustomerDefaultAddressUpdatePayload getCustomerDefaultAddressUpdate() { return v("customerDefaultAddressUpdate"); }
        public CheckoutCreatePayload getCheckoutCreate() { return v("checkoutCreate"); }
        public CheckoutCustomerAssociateV2Payload getCheckoutCustomerAssociateV2() { return v("checkoutCustomerAssociateV2"); }
    }

    public abstract static class UserErrors<T extends UserErrors<T>> extends Obj<T> {
        UserErrors(JsonObject f) throws SchemaViolationError { super(f); }
        public List<CustomerUserError> getCustomerUserErrors() { return v("customerUserErrors"); }
    }

    public abstract static class CustomerPayload<T extends CustomerPayload<T>> extends UserErrors<T> {
        CustomerPayload(JsonObject f) throws SchemaViolationError { super(f); }
        public Customer getCustomer() { return v("customer"); }
    }

    public abstract static class AddressPayload<T extends AddressPayload<T>> extends UserErrors<T> {
        AddressPayload(JsonObject f) throws SchemaViolationError { super(f); }
        public MailingAddress getCustomerAddress() { return v("customerAddress"); }
    }

    public abstract static class CheckoutPayload<T extends CheckoutPayload<T>> extends Obj<T> {
        CheckoutPayload(JsonObject f) throws SchemaViolationError { super(f); }
        public Checkout getCheckout() { return v("checkout"); }
        public List<CheckoutUserError> getCheckoutUserErrors() { return v("checkoutUserErrors"); }
    }

    public static class CustomerAccessTokenCreatePayload extends UserErrors<CustomerAccessTokenCreatePayload> {
        public CustomerAccessTokenCreatePayload(JsonObject f) throws SchemaViolationError { super(f); }
        public CustomerAccessToken getCustomerAccessToken() { return v("customerAccessToken"); }
    }

    public static class CustomerCreatePayload extends CustomerPayload<CustomerCreatePayload> {
        public CustomerCreatePayload(JsonObject f) throws SchemaViolationError { super(f); }
    }

    public static class CustomerUpdatePayload extends CustomerPayload<CustomerUpdatePayload> {
        public CustomerUpdatePayload(JsonObject f) throws SchemaViolationError { super(f); }
    }

    public static class CustomerDefaultAddressUpdatePayload extends CustomerPayload<CustomerDefaultAddressUpdatePayload> {
        public CustomerDefaultAddressUpdatePayload(JsonObject f) throws SchemaViolationError { super(f); }
    }

    public static class CustomerRecoverPayload extends UserErrors<CustomerRecoverPayload> {
        public CustomerRecoverPayload(JsonObject f) throws SchemaViolationError { super(f); }
    }

    public static class CustomerAddressCreatePayload extends AddressPayload<CustomerAddressCreatePayload> {
        public CustomerAddressCreatePayload(JsonObject f) throws SchemaViolationError { super(f); }
    }

    public static class CustomerAddressUpdatePayload extends AddressPayload<CustomerAddressUpdatePayload> {
        public CustomerAddressUpdatePayload(JsonObject f) throws SchemaViolationError { super(f); }
    }

    public static class CustomerAddressDeletePayload extends UserErrors<CustomerAddressDeletePayload> {
        public CustomerAddressDeletePayload(JsonObject f) throws SchemaViolationError { super(f); }
        public String getDeletedCustomerAddressId() { return v("deletedCustomerAddressId"); }
    }

    public static class CheckoutCreatePayload extends CheckoutPayload<CheckoutCreatePayload> {
        public CheckoutCreatePayload(JsonObject f) throws SchemaViolationError { super(f); }
    }

    public static class CheckoutCustomerAssociateV2Payload extends CheckoutPayload<CheckoutCustomerAssociateV2Payload> {
        public CheckoutCustomerAssociateV2Payload(JsonObject f) throws SchemaViolationError { super(f); }
    }

    public static class CustomerUserError extends Obj<CustomerUserError> {
        public CustomerUserError(JsonObject f) throws SchemaViolationError { super(f); }
        public List<String> getField() { return v("field"); }
        public String getMessage() { return v("message"); }
    }

    public static class CheckoutUserError extends Obj<CheckoutUserError> {
        public CheckoutUserError(JsonObject f) throws SchemaViolationError { super(f); }
        public List<String> getField() { return v("field"); }
        public String getMessage() { return v("message"); }
    }

    public static class CustomerAccessToken extends Obj<CustomerAccessToken> {
        public CustomerAccessToken(JsonObject f) throws SchemaViolationError { super(f); }
        public String getAccessToken() { return v("accessToken"); }
        public String getExpiresAt() { return v("expiresAt"); }
    }

    public static class Checkout extends Obj<Checkout> {
        public Checkout(JsonObject f) throws SchemaViolationError { super(f); }
        public ID getId() { return v("id"); }
        public String getWebUrl() { return v("webUrl"); }
    }

    public static class Customer extends Obj<Customer> {
        public Customer(JsonObject f) throws SchemaViolationError { super(f); }
        public ID getId() { return v("id"); }
        public String getFirstName() { return v("firstName"); }
        public String getLastName() { return v("lastName"); }
        public String getEmail() { return v("email"); }
        public String getPhone() { return v("phone"); }
        public MailingAddress getDefaultAddress() { return v("defaultAddress"); }
        public MailingAddressConnection getAddresses() { return v("addresses"); }
        public OrderConnection getOrders() { return v("orders"); }
    }

    public static class PageInfo extends Obj<PageInfo> {
        public PageInfo(JsonObject f) throws SchemaViolationError { super(f); }
        public Boolean getHasNextPage() { return v("hasNextPage"); }
    }

    public static class MailingAddressConnection extends Obj<MailingAddressConnection> {
        public MailingAddressConnection(JsonObject f) throws SchemaViolationError { super(f); }
        public PageInfo getPageInfo() { return v("pageInfo"); }
        public List<MailingAddressEdge> getEdges() { return v("edges"); }
    }

    public static class MailingAddressEdge extends Obj<MailingAddressEdge> {
        public MailingAddressEdge(JsonObject f) throws SchemaViolationError { super(f); }
        public String getCursor() { return v("cursor"); }
        public MailingAddress getNode() { return v("node"); }
    }

    /** Serializable (through AbstractResponse): screens pass it as an intent extra. */
    public static class MailingAddress extends Obj<MailingAddress> {
        public MailingAddress(JsonObject f) throws SchemaViolationError { super(f); }
        public ID getId() { return v("id"); }
        public String getFirstName() { return v("firstName"); }
        public String getLastName() { return v("lastName"); }
        public String getCompany() { return v("company"); }
        public String getAddress1() { return v("address1"); }
        public String getAddress2() { return v("address2"); }
        public String getCity() { return v("city"); }
        public String getProvince() { return v("province"); }
        public String getCountry() { return v("country"); }
        public String getZip() { return v("zip"); }
        public String getPhone() { return v("phone"); }
    }

    public static class OrderConnection extends Obj<OrderConnection> {
        public OrderConnection(JsonObject f) throws SchemaViolationError { super(f); }
        public PageInfo getPageInfo() { return v("pageInfo"); }
        public List<OrderEdge> getEdges() { return v("edges"); }
    }

    public static class OrderEdge extends Obj<OrderEdge> {
        public OrderEdge(JsonObject f) throws SchemaViolationError { super(f); }
        public String getCursor() { return v("cursor"); }
        public Order getNode() { return v("node"); }
    }

    public static class Order extends Obj<Order> {
        public Order(JsonObject f) throws SchemaViolationError { super(f); }
        public ID getId() { return v("id"); }
        public String getName() { return v("name"); }
        public Integer getOrderNumber() { return v("orderNumber"); }
        /** ISO-8601 date-time text. */
        public String getProcessedAt() { return v("processedAt"); }
        public String getStatusUrl() { return v("statusUrl"); }
        public MoneyV2 getTotalPriceV2() { return v("totalPriceV2"); }
    }

    public static class MoneyV2 extends Obj<MoneyV2> {
        public MoneyV2(JsonObject f) throws SchemaViolationError { super(f); }
        public String getAmount() { return v("amount"); }
        public CurrencyCode getCurrencyCode() { return v("currencyCode"); }
    }

    public static class ProductConnection extends Obj<ProductConnection> {
        public ProductConnection(JsonObject f) throws SchemaViolationError { super(f); }
        public PageInfo getPageInfo() { return v("pageInfo"); }
        public List<ProductEdge> getEdges() { return v("edges"); }
    }

    public static class ProductEdge extends Obj<ProductEdge> {
        public ProductEdge(JsonObject f) throws SchemaViolationError { super(f); }
        public String getCursor() { return v("cursor"); }
        public Product getNode() { return v("node"); }
    }

    public static class Product extends Obj<Product> implements Node {
        public Product(JsonObject f) throws SchemaViolationError { super(f); }
        public String getGraphQlTypeName() { return "Product"; }
        public ID getId() { return v("id"); }
        public String getTitle() { return v("title"); }
        public String getDescription() { return v("description"); }
        public List<String> getTags() { return v("tags"); }
        public List<ProductOption> getOptions() { return v("options"); }
        public ProductPriceRange getPriceRange() { return v("priceRange"); }
        public ProductVariantConnection getVariants() { return v("variants"); }
    }

    public static class ProductOption extends Obj<ProductOption> {
        public ProductOption(JsonObject f) throws SchemaViolationError { super(f); }
        public String getName() { return v("name"); }
        public List<String> getValues() { return v("values"); }
    }

    public static class ProductPriceRange extends Obj<ProductPriceRange> {
        public ProductPriceRange(JsonObject f) throws SchemaViolationError { super(f); }
        public MoneyV2 getMinVariantPrice() { return v("minVariantPrice"); }
    }

    public static class ProductVariantConnection extends Obj<ProductVariantConnection> {
        public ProductVariantConnection(JsonObject f) throws SchemaViolationError { super(f); }
        public List<ProductVariantEdge> getEdges() { return v("edges"); }
    }

    public static class ProductVariantEdge extends Obj<ProductVariantEdge> {
        public ProductVariantEdge(JsonObject f) throws SchemaViolationError { super(f); }
        public ProductVariant getNode() { return v("node"); }
    }

    public static class ProductVariant extends Obj<ProductVariant> {
        public ProductVariant(JsonObject f) throws SchemaViolationError { super(f); }
        public ID getId() { return v("id"); }
        public String getTitle() { return v("title"); }
        public Integer getQuantityAvailable() { return v("quantityAvailable"); }
        public Image getImage() { return v("image"); }
        public MoneyV2 getPriceV2() { return v("priceV2"); }
        public MoneyV2 getCompareAtPriceV2() { return v("compareAtPriceV2"); }
        public List<SelectedOption> getSelectedOptions() { return v("selectedOptions"); }
        public ProductVariantPricePairConnection getPresentmentPrices() { return v("presentmentPrices"); }
    }

    public static class Image extends Obj<Image> {
        public Image(JsonObject f) throws SchemaViolationError { super(f); }
        public String getTransformedSrc() { return v("transformedSrc"); }
    }

    public static class SelectedOption extends Obj<SelectedOption> {
        public SelectedOption(JsonObject f) throws SchemaViolationError { super(f); }
        public String getName() { return v("name"); }
        public String getValue() { return v("value"); }
    }

    public static class ProductVariantPricePairConnection extends Obj<ProductVariantPricePairConnection> {
        public ProductVariantPricePairConnection(JsonObject f) throws SchemaViolationError { super(f); }
        public List<ProductVariantPricePairEdge> getEdges() { return v("edges"); }
    }

    public static class ProductVariantPricePairEdge extends Obj<ProductVariantPricePairEdge> {
        public ProductVariantPricePairEdge(JsonObject f) throws SchemaViolationError { super(f); }
        public ProductVariantPricePair getNode() { return v("node"); }
    }

    public static class ProductVariantPricePair extends Obj<ProductVariantPricePair> {
        public ProductVariantPricePair(JsonObject f) throws SchemaViolationError { super(f); }
        public MoneyV2 getPrice() { return v("price"); }
        public MoneyV2 getCompareAtPrice() { return v("compareAtPrice"); }
    }

    public static class StringConnection extends Obj<StringConnection> {
        public StringConnection(JsonObject f) throws SchemaViolationError { super(f); }
        public List<StringEdge> getEdges() { return v("edges"); }
    }

    public static class StringEdge extends Obj<StringEdge> {
        public StringEdge(JsonObject f) throws SchemaViolationError { super(f); }
        public String getNode() { return v("node"); }
    }

    public static class Shop extends Obj<Shop> {
        public Shop(JsonObject f) throws SchemaViolationError { super(f); }
        public ShopPolicy getPrivacyPolicy() { return v("privacyPolicy"); }
        public PaymentSettings getPaymentSettings() { return v("paymentSettings"); }
    }

    public static class ShopPolicy extends Obj<ShopPolicy> {
        public ShopPolicy(JsonObject f) throws SchemaViolationError { super(f); }
        public String getTitle() { return v("title"); }
        public String getUrl() { return v("url"); }
    }

    public static class PaymentSettings extends Obj<PaymentSettings> {
        public PaymentSettings(JsonObject f) throws SchemaViolationError { super(f); }
        public CurrencyCode getCurrencyCode() { return v("currencyCode"); }
        public List<CurrencyCode> getEnabledPresentmentCurrencies() { return v("enabledPresentmentCurrencies"); }
    }

    // ---- enums and inputs ----

    public enum ProductSortKeys { TITLE, BEST_SELLING, PRICE }

    /**
     * This stub's enum lists only these eleven codes, so any other code in an answer parses as
     * UNKNOWN_VALUE. The SDK's CurrencyCode names the full set of ISO currency codes.
     */
    public enum CurrencyCode {
        AED, AUD, CAD, CHF, EUR, GBP, INR, JPY, KWD, SAR, USD, UNKNOWN_VALUE;

        public static CurrencyCode fromGraphQl(String value) {
            try {
                return value == null ? null : valueOf(value);
            } catch (IllegalArgumentException e) {
                return UNKNOWN_VALUE;
            }
        }

        @Override
        public String toString() {
            return this == UNKNOWN_VALUE ? "" : name();
        }
    }

    /** An input object: the fields set, written as a GraphQL object literal. */
    public abstract static class Input<T extends Input<T>> implements Serializable {
        private final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        T set(String name, Object value) {
            fields.put(name, value);
            return (T) this;
        }

        public void appendTo(StringBuilder b) {
            b.append('{');
            String sep = "";
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                b.append(sep).append(e.getKey()).append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        }
    }

    public static class CustomerAccessTokenCreateInput extends Input<CustomerAccessTokenCreateInput> {
        public CustomerAccessTokenCreateInput(String email, String password) {
            set("email", email).set("password", password);
        }
    }

    public static class CustomerCreateInput extends Input<CustomerCreateInput> {
        public CustomerCreateInput(String email, String password) {
            set("email", email).set("password", password);
        }
        public CustomerCreateInput setFirstName(String v) { return set("firstName", v); }
        public CustomerCreateInput setLastName(String v) { return set("lastName", v); }
        public CustomerCreateInput setPhone(String v) { return set("phone", v); }
    }

    public static class CustomerUpdateInput extends Input<CustomerUpdateInput> {
        public CustomerUpdateInput setFirstName(String v) { return set("firstName", v); }
        public CustomerUpdateInput setLastName(String v) { return set("lastName", v); }
        public CustomerUpdateInput setEmail(String v) { return set("email", v); }
        public CustomerUpdateInput setPhone(String v) { return set("phone", v); }
    }

    public static class MailingAddressInput extends Input<MailingAddressInput> {
        public MailingAddressInput setFirstName(String v) { return set("firstName", v); }
        public MailingAddressInput setLastName(String v) { return set("lastName", v); }
        public MailingAddressInput setCompany(String v) { return set("company", v); }
        public MailingAddressInput setAddress1(String v) { return set("address1", v); }
        public MailingAddressInput setAddress2(String v) { return set("address2", v); }
        public MailingAddressInput setCity(String v) { return set("city", v); }
        public MailingAddressInput setProvince(String v) { return set("province", v); }
        public MailingAddressInput setCountry(String v) { return set("country", v); }
        public MailingAddressInput setZip(String v) { return set("zip", v); }
        public MailingAddressInput setPhone(String v) { return set("phone", v); }
    }

    public static class CheckoutCreateInput extends Input<CheckoutCreateInput> {
        public CheckoutCreateInput setEmail(String v) { return set("email", v); }
        public CheckoutCreateInput setLineItems(List<CheckoutLineItemInput> v) { return set("lineItems", v); }
        public CheckoutCreateInput setShippingAddress(MailingAddressInput v) { return set("shippingAddress", v); }
        public CheckoutCreateInput setNote(String v) { return set("note", v); }
        public CheckoutCreateInput setCustomAttributes(List<AttributeInput> v) { return set("customAttributes", v); }
        public CheckoutCreateInput setAllowPartialAddresses(Boolean v) { return set("allowPartialAddresses", v); }
        public CheckoutCreateInput setPresentmentCurrencyCode(CurrencyCode v) { return set("presentmentCurrencyCode", v); }
    }

    public static class CheckoutLineItemInput extends Input<CheckoutLineItemInput> {
        public CheckoutLineItemInput(int quantity, ID variantId) {
            set("quantity", quantity).set("variantId", variantId);
        }
    }

    public static class AttributeInput extends Input<AttributeInput> {
        public AttributeInput(String key, String value) {
            set("key", key).set("value", value);
        }
    }
}
