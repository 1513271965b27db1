/*
 * Exercises the framework pieces against the stub server after StubTestCase's login: RechargeDao's
 * save, lookup and ordering on the local store, the two callbacks of a list load, and
 * WebServiceTask's delivery of its Message. Each DAO test opens its own RechargeDao and closes it
 * at the end.
 */
package br.com.nordenia.wifinacidade.vendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import br.com.nordenia.androidframework.dao.LoadDataTask;
import br.com.nordenia.androidframework.dao.WebServiceTask;
import br.com.nordenia.wifinacidade.vendedor.dao.RechargeDao;
import br.com.nordenia.wifinacidade.vendedor.dao.WCWebService;
import br.com.nordenia.wifinacidade.vendedor.domain.Recharge;
import br.com.nordenia.wifinacidade.vendedor.util.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The framework rules the jobs rest on: DAO storage and order, the local-then-remote load, and the
 * web-service task's hand-over to the main thread.
 */
public class FrameworkRulesTest extends StubTestCase {

    /**
     * Reduces rows to their ids in list order, so order assertions compare plain Long lists.
     */
    private static List<Long> ids(List<Recharge> list) {
        List<Long> ids = new ArrayList<>();
        for (Recharge recharge : list) {
            ids.add(recharge.getId());
        }
        return ids;
    }

    @Test
    public void daoSavesInsertsThenUpdatesAndOrdersByDate() {
        RechargeDao dao = (RechargeDao) new RechargeDao().open();
        dao.save(recharge(1, "2026-12-01 10:00:00", 2));
        dao.save(recharge(2, "2026-12-02 10:00:00", 2));
        // Saving id 1 a second time updates the existing row instead of adding one: the status
        // changes, the user stays "Cliente", and no row 3 exists.
        dao.save(recharge(1, "2026-12-01 10:00:00", Common.STATUS_CANCELED));

        assertEquals(Common.STATUS_CANCELED, dao.findById(1L).getStatus());
        assertEquals("Cliente", dao.findById(1L).getUser());
        assertNull(dao.findById(3L));
        // getFromLocal lists the later date first, row 2 before row 1, while findAll with true and
        // the date column returns the opposite order.
        assertEquals(Arrays.asList(2L, 1L), ids(dao.getFromLocal()));
        assertEquals(Arrays.asList(1L, 2L), ids(dao.findAll(true, new String[]{"date"})));
        dao.close();
    }

    @Test
    public void loadGivesLocalRowsThenRemoteRowsOrNoneWhenOnlyLocal() {
        login();
        RechargeDao dao = (RechargeDao) new RechargeDao().open();
        dao.insert(recharge(1, "2026-12-01 10:00:00", 2));
        List<String> events = new ArrayList<>();
        LoadDataTask.LoadListener<Recharge> listener = new LoadDataTask.LoadListener<Recharge>() {
            @Override
            public void onLoad(List<Recharge> list) {
                events.add("load " + ids(list));
            }

            @Override
            public void onUpdate(List<Recharge> list) {
                events.add("update " + (list != null ? ids(list) : null));
            }
        };

        // With false, onLoad gets only the local row 1 and onUpdate then gets the server's row
        // 100; with true, onLoad gets both at once and onUpdate is called with null.
        dao.findAll(listener, false);
        // Both callbacks arrive asynchronously, so the test waits for the second one before
        // checking the order.
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("load [1]", "update [100]"), events);

        events.clear();
        dao.findAll(listener, true);
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("load [1, 100]", "update null"), events);
        dao.close();
    }

    @Test
    public void taskHandsMessageWithActionOnMainThread() {
        login();
        List<Message> messages = new ArrayList<>();
        List<Boolean> onMainThread = new ArrayList<>();
        WebServiceTask.start(RuntimeEnvironment.getApplication(), Common.ACTION_UPDATE_BALANCE, new WCWebService(), message -> {
            messages.add(message);
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        }, null);

        waitFor(() -> !messages.isEmpty());
        assertEquals(Common.ACTION_UPDATE_BALANCE, messages.get(0).what);
        // arg1 of 1 and the "item" string 200.00 carry the balance answer from the stub server.
        assertEquals(1, messages.get(0).arg1);
        assertEquals("200.00", messages.get(0).getData().getString("item"));
        assertEquals(Arrays.asList(true), onMainThread);
    }

    @Test
    public void canceledTaskAndNullMessageGiveNoCallback() throws InterruptedException {
        login();
        Context context = RuntimeEnvironment.getApplication();
        List<Message> messages = new ArrayList<>();
        WebServiceTask task = WebServiceTask.start(context, Common.ACTION_UPDATE_BALANCE, new WCWebService(), messages::add, null);
        // The unknown action 99 is the null-message case; like the canceled task, it must not
        // reach the listener.
        WebServiceTask.start(context, 99, new WCWebService(), messages::add, null);

        Thread.sleep(1000); // both have run; what they hand on waits for the main looper
        // Canceling after the background work is done but before the main looper runs still
        // suppresses the callback; idle then drains whatever both tasks queued.
        task.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isEmpty());
    }
}
