/*
 * Binder that holds an SosService, so whoever receives it can reach that service.
 */
package unnamed;

import android.os.Binder;

import org.quavoro.meet.SosService;

public final class SosBinder extends Binder {
    public final SosService service;

    public SosBinder(SosService service) {
        this.service = service;
    }
}
