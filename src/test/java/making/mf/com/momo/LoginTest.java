package making.mf.com.momo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import making.mf.com.build.core.UserSession;
import making.mf.com.momo.acts.LoginActivity;
import making.mf.com.momo.acts.MomoAct;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppRun {

    @Test
    public void rightPairOpensMainScreen() {
        LoginActivity login = loginFromStart("13800000101", "seed123");
        MomoAct main = next(login, MomoAct.class);
        assertEquals("2000101", UserSession.getInstance().getUserId());
        System.out.println(texts(main.getWindow().getDecorView()));
    }
}
