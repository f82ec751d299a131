/*
 * Callbacks through which the helpers report back. Connection calls ConnectionResponse, PinPad
 * calls PinPadResponse with the raw response text, and the others deliver parsed results with a
 * Status.
 */
package mx.com.evvelor.mpospinpad;

import mx.com.evvelor.blueadquira.primitives.EMV;
import mx.com.evvelor.blueadquira.primitives.EglobalKeyExchange;
import mx.com.evvelor.blueadquira.primitives.MSRE;

public interface MpospinpadListener{

    public void ConnectionResponse(Status status);
    public void ReadMSREResponse(MSRE response, Status status);
    public void ReadEMVResponse(EMV response, Status status);
    public void RequestPublicKeyResponse(EglobalKeyExchange response, Status status);
    public void InjectKeyResponse(Status status);
    public void PinPadResponse(String cadena);

}
