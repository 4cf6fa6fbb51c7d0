// Stands for the native CIPL library (CiplJni and the engine it loads): the manager and session calls of Cipl's natives.
package stubs.engine;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplCallback;
import com.soldalio.cipl.CiplError;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(Cipl.class)
public class ShadowCipl {
    private static long next = 0x1000;
    private long lib, manager;
    private boolean open;
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, String> env = new HashMap<>();
    private Engine engine;

    private static int code(CiplError e) {
        return e.errcode();
    }

    @Implementation
    protected long NLoadLibrary(String libfile) {
        return libfile == null ? 0 : (lib = ++next);
    }

    @Implementation
    protected int NFreeLibrary(long plib) {
        if (plib != lib || plib == 0) return code(CiplError.CI_EHANDLE);
        if (manager != 0) return code(CiplError.CI_EUNEXPECTED);
        lib = 0;
        return 0;
    }

    @Implementation
    protected long NCreateManager(long plib) {
        return plib != lib || plib == 0 || manager != 0 ? 0 : (manager = ++next);
    }

    @Implementation
    protected int NDestroyManager(long m) {
        if (m != manager || m == 0) return code(CiplError.CI_EHANDLE);
        if (open) NCloseManager(m);
        manager = 0;
        return 0;
    }

    @Implementation
    protected int NOpenManager(long m, int hwnd, int cellchar) {
        if (m != manager || m == 0) return code(CiplError.CI_EHANDLE);
        if (open) return code(CiplError.CI_EUNEXPECTED);
        open = true;
        engine = new Engine((char) cellchar);
        return 0;
    }

    @Implementation
    protected int NCloseManager(long m) {
        if (m != manager || m == 0) return code(CiplError.CI_EHANDLE);
        if (!open) return code(CiplError.CI_EUNEXPECTED);
        engine.close();
        open = false;
        sessions.clear();
        return 0;
    }

    private int check(long m) {
        if (m != manager || m == 0) return code(CiplError.CI_EHANDLE);
        return open ? 0 : code(CiplError.CI_EUNEXPECTED);
    }

    @Implementation
    protected int NSetEventCallback(long m, CiplCallback cb) {
        int err = check(m);
        if (err == 0) engine.callback = cb;
        return err;
    }

    @Implementation
    protected int NSetWindow(long m, String wndId, Object hWnd) {
        int err = check(m);
        return err != 0 ? err : sessions.contains(wndId) ? 0 : code(CiplError.CI_EINVALIDARG);
    }

    @Implementation
    protected int NSetDisplayWindow(String wndId, long m, String name, Object hWnd) {
        return NSetWindow(m, name, hWnd);
    }

    @Implementation
    protected String NGetMgrEnv(long m, String name) {
        return check(m) == 0 ? env.get(name) : null;
    }

    @Implementation
    protected int NSetMgrEnv(long m, String name, String value) {
        int err = check(m);
        if (err == 0) env.put(name, value);
        return err;
    }

    @Implementation
    protected int NCreateSession(long m, String name, int item) {
        int err = check(m);
        return err != 0 ? err : name != null && sessions.add(name) ? 0 : code(CiplError.CI_EINVALIDARG);
    }

    @Implementation
    protected int NDestroySession(long m, String name) {
        int err = check(m);
        return err != 0 ? err : sessions.remove(name) ? 0 : code(CiplError.CI_EINVALIDARG);
    }

    @Implementation
    protected String[] NExecute(long m, String session, String command) {
        int err = check(m);
        // a session's name, or the tuner's name for tuner-wide commands such as "get tunertype"
        if (err == 0 && session != null && !sessions.contains(session) && !session.equals(Engine.TUNER)) {
            err = code(CiplError.CI_EINVALIDARG);
        }
        return err != 0 ? new String[] {CiplError.getName(err), "", ""} : engine.execute(command);
    }

    @Implementation
    protected void NPrint(String msg) {
        System.out.println(msg);
    }
}
