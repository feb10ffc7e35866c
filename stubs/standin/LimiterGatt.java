package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Part of the limiter stand-in: Robolectric's BluetoothGatt shadow, with reads, writes and
 * notification requests reaching the Limiter the gatt is connected to. Answers come back later on
 * the main looper, as a device's answers come over the air. As Android's stack does, it refuses a
 * write sent while an earlier read or write is still unanswered (reads it lets through, so that the
 * app's polling thread does not race the tests).
 */
@Implements(BluetoothGatt.class)
public class LimiterGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final AtomicInteger unanswered = new AtomicInteger();

    private Limiter limiter() {
        return Limiter.at(gatt.getDevice().getAddress());
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Limiter limiter = limiter();
        if (limiter == null) return super.readCharacteristic(characteristic);
        unanswered.incrementAndGet();
        air.post(() -> {
            unanswered.decrementAndGet();
            characteristic.setValue(limiter.read(characteristic.getUuid()));
            super.readCharacteristic(characteristic);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Limiter limiter = limiter();
        if (limiter == null) return super.writeCharacteristic(characteristic);
        if (unanswered.get() > 0) return false;
        unanswered.incrementAndGet();
        byte[] value = characteristic.getValue();
        air.post(() -> {
            unanswered.decrementAndGet();
            limiter.write(characteristic.getUuid(), value);
            super.writeCharacteristic(characteristic);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        Limiter limiter = limiter();
        if (limiter == null) return super.setCharacteristicNotification(characteristic, enable);
        // In this stub, this call alone starts the limiter's notifications. On Android it only
        // routes them locally, and the device sends none until the client configuration descriptor
        // is written.
        limiter.notifications(gatt, characteristic, enable);
        return true;
    }
}
