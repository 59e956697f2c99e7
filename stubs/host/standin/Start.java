// Stand-in for a device: the start command runs the app under Robolectric, prints its screen as text
// and acts on the commands it reads from standard input, one a line (see the README).
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @BeforeClass
    public static void servers() throws Exception {
        if (Boolean.getBoolean("log")) {
            org.robolectric.shadows.ShadowLog.stream = System.err;
        }
        Host.startServers();
    }

    @Test
    public void run() throws Exception {
        Host.launch();
        System.out.print(Host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line.split(" ", 3));
            } catch (Exception e) {
                System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
            }
            System.out.print(Host.screen());
        }
    }

    private static void command(String[] w) throws Exception {
        switch (w[0]) {
            case "screen": Host.settle(); break;
            case "tap": Host.tap(w[1]); break;
            case "type": Host.type(w[1], w.length > 2 ? w[2] : ""); break;
            case "item": Host.item(w[1], Integer.parseInt(w[2])); break;
            case "link": Host.link(w[1], Integer.parseInt(w[2])); break;
            case "ok": Host.answer(true); break;
            case "cancel": Host.answer(false); break;
            case "back": Host.back(); break;
            case "touch": Host.touch(); break;
            case "call": Host.call(w[1], w.length > 2 ? Integer.valueOf(w[2]) : null); break;
            case "leave": Host.leave(); break;
            case "return": Host.comeBack(); break;
            case "rotate": Host.rotate(); break;
            case "wait": Host.waitFor(Long.parseLong(w[1])); break;
            case "notification": Host.notification(Integer.parseInt(w[1])); break;
            case "push": Host.push(w[1], w.length > 2 ? w[2] : ""); break;
            case "shot": Host.shot(w[1]); break;
            case "expire": GameServer.expireToken(w[1]); break;
            case "user": GameServer.addUser(w[1], w.length > 2 ? w[2] : ""); break;
            default: throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }
}
