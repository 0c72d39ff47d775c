/*
 * Draws a new 200 by 50 pixel captcha on each GET and stores the captcha object in the caller's
 * existing HTTP session, so a later step can compare the typed answer. The image is sent back as
 * an uncached PNG. doGet builds the captcha with the SimpleCaptcha builder and hands its image to
 * writeImage, which sets the headers and owns the output stream.
 */
package app.web;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import nl.captcha.backgrounds.GradiatedBackgroundProducer;
import nl.captcha.noise.StraightLineNoiseProducer;
import nl.captcha.text.renderer.DefaultWordRenderer;

@WebServlet(name = "captcha", urlPatterns = {"/captcha","/captcha.jsp","/captcha.png"})
public class CaptchaServlet extends HttpServlet {    
    public void doGet(HttpServletRequest req, HttpServletResponse response) {       
        int width = 200;
        int height = 50;
        List<Color> color = new ArrayList<Color>(3);
        List<Font> fonts = new ArrayList<Font>(3);
        color.add(Color.BLACK);
        color.add(Color.BLUE);
        color.add(Color.GREEN);
        fonts.add(new Font("Arial", Font.BOLD, 48));
        fonts.add(new Font("Lucida Sans", Font.BOLD, 48));
        fonts.add(new Font("Lucida Bright", Font.BOLD, 48));
        // The renderer draws the text with colours and fonts from these three-entry lists. Every
        // font is bold 48 point, so the characters fill most of the 50 pixel height.
        DefaultWordRenderer wordRenderer = new DefaultWordRenderer(color, fonts);
        
        
    		// Noise is layered three times (default noise, then a straight line, then default
    		// noise again) over a gradient background.
    		nl.captcha.Captcha captcha = new nl.captcha.Captcha.Builder(width, height)
                    .addText(wordRenderer)
                    .addNoise()
                    .addNoise(new StraightLineNoiseProducer())
                    .addNoise()
                    .addBackground(new GradiatedBackgroundProducer())
                    .build();
        
        // getSession(false) never creates a session. A caller without one still receives an image,
        // but no answer is stored under "simpleCaptcha" to check against.
        HttpSession session = req.getSession(false);
        if (session != null)session.setAttribute("simpleCaptcha", captcha);
        writeImage(response, captcha.getImage());        
    }
    public void writeImage(HttpServletResponse resp, BufferedImage bi){
        // no-store stops browsers and proxies from reusing an older image whose answer no longer
        // matches the one in the session.
        resp.setHeader("Cache-Control", "private,no-cache,no-store");
        resp.setContentType("image/png");
        OutputStream out;
        try {
            out = resp.getOutputStream();
            ImageIO.write(bi, "png", out);
            out.close();
        } catch (IOException e) {
            // An IO failure is only printed, so the client may receive a partial image.
            e.printStackTrace();
        }        
    }    
}
