/*
 * Stand-in for the server that hosted the editor's resource zip, which can't be had. It serves
 * GET /bxzhfm8ro78f942a9/GarmeVia.zip, made at start: LaserEyes, stickers and gradients hold
 * plain placeholder PNGs, font holds copies of Debian's DejaVu fonts (fonts-dejavu-core). Anything
 * else is 404. Start it with: java stubs/host/stubs/ResourceServer.java [port] (default 8765).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ResourceServer {
    public static final String PATH = "/bxzhfm8ro78f942a9/GarmeVia.zip";
    private static final String FONTS = "/usr/share/fonts/truetype/dejavu/";

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Resource server on http://localhost:" + (args.length > 0 ? args[0] : "8765") + PATH);
    }

    public static HttpServer start(int port) throws IOException {
        byte[] zip = makeZip();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(PATH);
            byte[] body = found ? zip : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        return server;
    }

    static byte[] makeZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Color[] colors = {new Color(0xE53935), new Color(0x43A047), new Color(0x1E88E5)};
            // apart from the laser strip's cell grounds: c1, normal (blue) and selected (red)
            Color[] lasers = {new Color(0xFDD835), new Color(0x76FF03), new Color(0x00E5FF)};
            for (int i = 0; i < colors.length; i++) {
                put(zip, "LaserEyes/laser_" + (i + 1) + ".png", png(lasers[i], 0));
                put(zip, "stickers/sticker_" + (i + 1) + ".png", png(colors[(i + 1) % 3], i + 1));
                put(zip, "gradients/gradient_" + (i + 1) + ".png", bands(colors[i], colors[(i + 1) % 3], colors[(i + 2) % 3]));
            }
            for (String font : new String[]{"DejaVuSans.ttf", "DejaVuSerif.ttf", "DejaVuSansMono.ttf"}) {
                put(zip, "font/" + font, Files.readAllBytes(Paths.get(FONTS + font)));
            }
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** One solid shape on a transparent ground: 0 a disc, 1 a square, 2 a triangle, 3 a ring. */
    private static byte[] png(Color color, int shape) throws IOException {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        if (shape == 0 || shape == 3) g.fillOval(24, 24, 80, 80);
        if (shape == 1) g.fillRect(24, 24, 80, 80);
        if (shape == 2) g.fillPolygon(new Polygon(new int[]{64, 112, 16}, new int[]{16, 112, 112}, 3));
        if (shape == 3) g.clearRect(48, 48, 32, 32);
        return encode(image);
    }

    /** Three colour bands across the image. */
    private static byte[] bands(Color... colors) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            g.fillRect(i * 32, 0, 32, 96);
        }
        return encode(image);
    }

    private static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
