/*
 * Checks that ProxyFactory.createProxy with a ForwardingHandler passes calls through to a target
 * and lets the target's checked exception reach the caller as the very same instance, and that a
 * null handler yields a null proxy.
 */
package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.bridge.ProxyTarget;
import java.io.IOException;
import org.junit.Test;

public class ProxyFactoryTest {
    public interface Greeter {
        String greet(String name) throws IOException;
    }

    /**
     * One shared instance, so that assertSame can prove the exception was rethrown as it is and
     * not wrapped, for example in a reflective InvocationTargetException.
     */
    static final IOException FAILURE = new IOException("no name");

    public static class Target implements ProxyTarget, Greeter {
        @Override
        public String greet(String name) throws IOException {
            if (name == null) throw FAILURE;
            return "hi " + name;
        }
    }

    @Test
    public void forwardsCallsAndRethrowsTargetExceptionUnwrapped() throws Exception {
        Greeter proxy = ProxyFactory.createProxy(Greeter.class,
                new ProxyFactory.ForwardingHandler(new Target()));
        assertEquals("hi bob", proxy.greet("bob"));
        try {
            proxy.greet(null);
            fail("expected the target's exception");
        } catch (IOException e) {
            assertSame(FAILURE, e);
        }
    }

    @Test
    public void nullHandlerGivesNull() {
        assertNull(ProxyFactory.createProxy(Greeter.class, null));
    }
}
