/*
 * Stand-in for libble, the native library behind BLEUtil.get_rf_payload (the original is not to
 * be had). It builds the packet that the car's 2.4 GHz receiver reads and shapes it so that a BLE
 * advertisement on the given channel puts exactly that packet on air:
 *   frame = 71 0F 55, the address bytes reversed, the data bytes, CRC-16 (0x1021, init 0xFFFF)
 *   over the reversed address and the data, high byte first;
 *   each byte bit-reversed (BLE sends least significant bit first);
 *   xor-ed with the channel's BLE data whitening sequence, past the 15 bytes that whiten what
 *   precedes the manufacturer data in the advertising PDU.
 */
#include <jni.h>
#include <stdint.h>

#define PREAMBLE_LENGTH 3
#define CRC_LENGTH 2
#define WHITENED_BEFORE_DATA 15

static const uint8_t preamble[PREAMBLE_LENGTH] = {0x71, 0x0F, 0x55};

static uint16_t crc16(const uint8_t *bytes, int length) {
    uint16_t crc = 0xFFFF;
    for (int i = 0; i < length; i++) {
        crc ^= (uint16_t) (bytes[i] << 8);
        for (int bit = 0; bit < 8; bit++) {
            crc = (crc & 0x8000) ? (uint16_t) ((crc << 1) ^ 0x1021) : (uint16_t) (crc << 1);
        }
    }
    return crc;
}

static uint8_t reverse_bits(uint8_t b) {
    uint8_t r = 0;
    for (int bit = 0; bit < 8; bit++) {
        r = (uint8_t) ((r << 1) | ((b >> bit) & 1));
    }
    return r;
}

/* Link layer whitening: 7-bit LFSR x^7 + x^4 + 1, bit i of lfsr is position i; position 0 starts
 * at one, positions 1 to 6 hold the channel index, most significant bit in position 1. */
static uint8_t whitening_byte(uint8_t *lfsr) {
    uint8_t out = 0;
    for (int bit = 0; bit < 8; bit++) {
        uint8_t b = (*lfsr >> 6) & 1;
        out |= (uint8_t) (b << bit);
        *lfsr = (uint8_t) ((*lfsr << 1) & 0x7F);
        if (b) {
            *lfsr ^= 0x11;
        }
    }
    return out;
}

JNIEXPORT void JNICALL Java_com_example_nirjon_bledemo4_advertising_util_BLEUtil_get_1rf_1payload(
        JNIEnv *env, jclass clazz, jint channel, jbyteArray address_bytes, jint address_length,
        jbyteArray payload, jint length, jbyteArray rf_payload) {
    int total = PREAMBLE_LENGTH + address_length + length + CRC_LENGTH;
    if ((*env)->GetArrayLength(env, rf_payload) < total) {
        return;
    }
    uint8_t frame[total];
    jbyte *address = (*env)->GetByteArrayElements(env, address_bytes, NULL);
    jbyte *data = (*env)->GetByteArrayElements(env, payload, NULL);
    int n = 0;
    for (int i = 0; i < PREAMBLE_LENGTH; i++) {
        frame[n++] = preamble[i];
    }
    for (int i = address_length - 1; i >= 0; i--) {
        frame[n++] = (uint8_t) address[i];
    }
    for (int i = 0; i < length; i++) {
        frame[n++] = (uint8_t) data[i];
    }
    (*env)->ReleaseByteArrayElements(env, address_bytes, address, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, payload, data, JNI_ABORT);
    uint16_t crc = crc16(frame + PREAMBLE_LENGTH, address_length + length);
    frame[n++] = (uint8_t) (crc >> 8);
    frame[n++] = (uint8_t) crc;

    uint8_t lfsr = 1;
    for (int i = 0; i < 6; i++) {
        if (channel & (0x20 >> i)) {
            lfsr |= (uint8_t) (1 << (i + 1));
        }
    }
    for (int i = 0; i < WHITENED_BEFORE_DATA; i++) {
        whitening_byte(&lfsr);
    }
    for (int i = 0; i < total; i++) {
        frame[i] = reverse_bits(frame[i]) ^ whitening_byte(&lfsr);
    }
    (*env)->SetByteArrayRegion(env, rf_payload, 0, total, (jbyte *) frame);
}
