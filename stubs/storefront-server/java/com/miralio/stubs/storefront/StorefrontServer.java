// STAND-IN for the Shopify Storefront API and the shop's web pages, which can't be had here:
// graphql-java (Shop) behind the JDK's HTTP server on loopback. Serves
//   POST /api/graphql      the Storefront API (header X-Shopify-Storefront-Access-Token required,
//                          else 401; body application/graphql, or JSON {"query", "variables"})
//   /checkouts/<key>       a checkout's page; its pay form (POST .../pay) makes the order and
//                          lands on /checkouts/<key>/thank_you
//   /orders/<key>          an order's status page
//   /policies/<handle>     the privacy policy page
//   /images/<rrggbb>.png   a plain colour square, the product images
// Start: StorefrontServer.start(port) (0 = a free port), or main with the port as argument (8081).
package com.miralio.stubs.storefront;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("unchecked")
public final class StorefrontServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Shop shop = new Shop();
    private final HttpServer http;

    private StorefrontServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StorefrontServer start(int port) {
        try {
            return new StorefrontServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        StorefrontServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Storefront stand-in: http://localhost:" + server.getPort() + "/api/graphql");
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String base = "http://" + x.getRequestHeaders().getFirst("Host");
            String[] part = path.split("/");
            boolean post = x.getRequestMethod().equals("POST");
            JsonObject policy = shop.data.getAsJsonObject("privacyPolicy");
            if (post && path.matches("/api(/[\\w-]+)?/graphql(\\.json)?")) {
                graphql(x, base);
            } else if (path.matches("/images/[0-9A-Fa-f]{6}\\.png")) {
                image(x, Integer.parseInt(part[2].substring(0, 6), 16));
            } else if (part.length >= 3 && part[1].equals("checkouts") && shop.checkouts.containsKey(part[2])) {
                checkout(x, shop.checkouts.get(part[2]), part.length > 3 ? part[3] : "", post, base);
            } else if (part.length == 3 && part[1].equals("orders") && shop.orders.containsKey(part[2])) {
                Map<String, Object> order = shop.orders.get(part[2]);
                // The status is always shown as confirmed in this stub, whereas Shopify's order
                // status page reflects how far the order has actually progressed.
                html(x, 200, "Order " + order.get("name"), "<p>Placed " + esc(order.get("processedAt")) + ". Status: confirmed.</p>"
                        + lines((Map<String, Object>) order.get("checkout")));
            } else if (path.equals("/policies/" + Shop.str(policy, "handle"))) {
                html(x, 200, Shop.str(policy, "title"), "<p>" + esc(Shop.str(policy, "body")) + "</p>");
            } else {
                send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private void graphql(HttpExchange x, String base) throws IOException {
        if (!shop.token.equals(x.getRequestHeaders().getFirst("X-Shopify-Storefront-Access-Token"))) {
            send(x, 401, "application/json",
                    "{\"errors\":\"[API] Invalid API key or access token (unrecognized login or wrong password)\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = body;
        Map<String, Object> variables = null;
        if (Objects.toString(x.getRequestHeaders().getFirst("Content-Type"), "").startsWith("application/json")) {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            query = o.get("query").getAsString();
            if (o.has("variables") && o.get("variables").isJsonObject()) variables = GSON.fromJson(o.get("variables"), Map.class);
        }
        send(x, 200, "application/json", GSON.toJson(shop.execute(query, variables, base)).getBytes(StandardCharsets.UTF_8));
    }

    private void checkout(HttpExchange x, Map<String, Object> checkout, String action, boolean post, String base) throws IOException {
        String thankYou = "/checkouts/" + checkout.get("key") + "/thank_you";
        Map<String, Object> order = (Map<String, Object>) checkout.get("order");
        // Paying takes no card or other payment details in this stub: a POST to pay alone turns
        // the checkout into an order, unlike Shopify's checkout, which collects payment before it
        // places the order.
        if (post && action.equals("pay")) {
            if (shop.pay(checkout, base) != null) {
                x.getResponseHeaders().set("Location", thankYou);
                send(x, 303, "text/plain", new byte[0]);
            } else {
                html(x, 409, "Checkout", "<p>Not enough items available.</p>" + lines(checkout));
            }
        } else if (action.equals("thank_you") && order != null) {
            html(x, 200, "Thank you!", "<p>Order " + esc(order.get("name")) + " is confirmed.</p>"
                    + "<p><a href=\"" + esc(order.get("statusUrl")) + "\">View order status</a></p>");
        } else if (action.isEmpty() && order == null) {
            Map<String, Object> a = (Map<String, Object>) checkout.get("shippingAddress");
            Map<String, Object> customer = (Map<String, Object>) checkout.get("customer");
            String ship = a == null ? "" : "<p>Ship to: " + esc(String.join(", ", List.of(
                    a.get("firstName") + " " + a.get("lastName"), String.valueOf(a.get("address1")),
                    String.valueOf(a.get("city")), String.valueOf(a.get("country"))))) + "</p>";
            html(x, 200, "Checkout", lines(checkout) + ship
                    + "<p>Contact: " + esc(customer != null ? customer.get("email") : checkout.get("email")) + "</p>"
                    + "<form method=\"post\" action=\"/checkouts/" + checkout.get("key") + "/pay\">"
                    + "<button id=\"pay\" type=\"submit\">Pay now</button></form>");
        } else if (action.isEmpty()) {
            x.getResponseHeaders().set("Location", thankYou);
            send(x, 303, "text/plain", new byte[0]);
        } else {
            send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The line items of a checkout and their total, in its currency. */
    private static String lines(Map<String, Object> checkout) {
        String code = (String) checkout.get("currency");
        StringBuilder b = new StringBuilder("<table>");
        for (Map<String, Object> l : Shop.list(checkout.get("lines"))) {
            Map<String, Object> v = (Map<String, Object>) l.get("variant");
            b.append("<tr><td>").append(esc(((Map<String, Object>) v.get("product")).get("title") + " (" + v.get("title") + ")"))
                    .append("</td><td>x ").append(l.get("quantity")).append("</td><td>")
                    .append(Shop.money(Shop.price(v, code), code).get("amount")).append(' ').append(code).append("</td></tr>");
        }
        return b.append("</table><p>Total: ").append(Shop.money(Shop.total(checkout), code).get("amount"))
                .append(' ').append(code).append("</p>").toString();
    }

    private static void image(HttpExchange x, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) image.setRGB(i % 64, i / 64, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(x, 200, "image/png", out.toByteArray());
    }

    private void html(HttpExchange x, int code, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body
                + "<p>" + esc(shop.data.get("name").getAsString()) + "</p></body></html>";
        send(x, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }

    private static String esc(Object s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
