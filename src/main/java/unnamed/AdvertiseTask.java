/*
 * Runnable that handles BLE advertising for a BleScanner: kind 0 accepts a confirmed advertise
 * start, and other kinds either begin advertising or report a GATT service failure.
 */
package unnamed;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;

public final class AdvertiseTask implements Runnable { public final Object state; public final int token; public final int kind;
  public AdvertiseTask(Object state,int token,int kind){this.kind=kind;this.state=state;this.token=token;} @Override public final void run(){switch(kind){
// The start is accepted only while generation and callback still match and the scanner is running
// with scanning paused; stale confirmations are ignored.
case 0:{BleAdvertiseCallback callback=(BleAdvertiseCallback)state;BleScanner scanner=callback.owner;if(scanner.generation==token&&scanner.advertiseCallback==callback&&scanner.scanPaused&&scanner.running){scanner.retryCount=0;scanner.advertising=true;scanner.onAdvertisingStarted();}break;}
// With token 0, advertiseRequested prevents a second start, and scanning is paused after the start
// call. SecurityException passes false and IllegalStateException passes true to fail. A nonzero
// token reports the GATT failure instead.
default:{AdvertiseSlot slot=(AdvertiseSlot)state;BleScanner scanner=slot.scanner;if(token==0){int generation=slot.generation;if(!scanner.advertiseRequested){scanner.advertiseRequested=true;scanner.advertiseCallback=new BleAdvertiseCallback(scanner,generation);try{scanner.advertiser.startAdvertising(new AdvertiseSettings.Builder().setConnectable(true).setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM).build(),new AdvertiseData.Builder().addServiceData(scanner.serviceUuid,scanner.serviceData).build(),scanner.advertiseCallback);scanner.pauseAll();}catch(SecurityException e){scanner.fail("Bluetooth izinleri veya tarama durumu değişti.",false);}catch(IllegalStateException e){scanner.fail("Bluetooth izinleri veya tarama durumu değişti.",true);}}}else scanner.fail("GATT hizmeti açılamadı.",true);}}}}
