/*
 * Builds a cnonce string from the absolute values of two SecureRandom longs, with the current time
 * in milliseconds placed between them.
 */
package belrabex.HTTPClient;

import java.security.SecureRandom;
import java.util.Random;

public class RandomGenerator {
    public String generate() {
        Random random = new SecureRandom();
        String token = String.valueOf(Math.abs(random.nextLong()));
        token += String.valueOf(System.currentTimeMillis());
        token += String.valueOf(Math.abs(random.nextLong()));

        return token;
    }
}
