/*
 * Records every MpospinpadListener callback into three parallel lists, so index i of calls,
 * results and statuses belongs to the same callback. Tests poll the lists' sizes to learn that an
 * asynchronous answer arrived, and read the newest entry through last() and lastStatus().
 */
package mx.com.evvelor.blueadquira;

import java.util.ArrayList;
import java.util.List;

import mx.com.evvelor.blueadquira.primitives.EMV;
import mx.com.evvelor.blueadquira.primitives.EglobalKeyExchange;
import mx.com.evvelor.blueadquira.primitives.MSRE;
import mx.com.evvelor.mpospinpad.MpospinpadListener;
import mx.com.evvelor.mpospinpad.Status;

/** What a payment app's listener got, in order: each callback's name, then its result and status. */
public class ListenerLog implements MpospinpadListener {

    /**
     * Callbacks without a result (ConnectionResponse, InjectKeyResponse) store null in results,
     * and PinPadResponse stores a null status. This keeps the three lists the same length.
     */
    public final List<String> calls = new ArrayList<>();
    public final List<Object> results = new ArrayList<>();
    public final List<Status> statuses = new ArrayList<>();

    private void got(String call, Object result, Status status) {
        calls.add(call);
        results.add(result);
        statuses.add(status);
    }

    /**
     * Throws on an empty log. After a PinPadResponse, lastStatus() returns null.
     */
    public Object last() {
        return results.get(results.size() - 1);
    }

    public Status lastStatus() {
        return statuses.get(statuses.size() - 1);
    }

    public void ConnectionResponse(Status status) {
        got("ConnectionResponse", null, status);
    }

    public void ReadMSREResponse(MSRE response, Status status) {
        got("ReadMSREResponse", response, status);
    }

    public void ReadEMVResponse(EMV response, Status status) {
        got("ReadEMVResponse", response, status);
    }

    public void RequestPublicKeyResponse(EglobalKeyExchange response, Status status) {
        got("RequestPublicKeyResponse", response, status);
    }

    public void InjectKeyResponse(Status status) {
        got("InjectKeyResponse", null, status);
    }

    public void PinPadResponse(String text) {
        got("PinPadResponse", text, null);
    }
}
