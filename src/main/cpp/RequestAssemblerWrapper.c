/*
 * Native side of com.ralrotor.firemarshal.RequestAssembler: joins the fragments of each request
 * received over UDP and keeps the status that is sent back to the sender.
 *
 * Datagram (big-endian):
 *   8 bytes  HubSerialDatagramTransportHeader: "DGTP", u16 n = bytes after the header, u16 ~n
 *   u8 version (1), u8 request id (counts up modulo 256), u16 fragment index, u16 fragment count,
 *   then the fragment's bytes; a request is its fragments joined in index order.
 * Only one request is assembled at a time. A fragment of another id drops the unfinished request
 * and counts it, and every id skipped over (up to 127 ahead, modulo 256), as one lost request, and
 * its missing fragments (at least one per skipped id) as lost packets. Fragments of the 16 ids
 * before the current one are late and ignored, as are duplicates and malformed datagrams; an id
 * further back means the sender started counting anew.
 * Response: u8 version, u8 id of the last completed request, u8 packets lost, u8 requests lost;
 * the loss counts are totals since init and stop at 255.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define VERSION 1
#define HEADER_SIZE 8
#define FRAGMENT_HEADER_SIZE 6
#define STALE_IDS 16 /* fragments of the last 16 ids are late; ids further back mean a restart */

typedef struct {
    int started;          /* a datagram has been accepted, so id is meaningful */
    int complete;         /* the request with this id has been handed out */
    uint8_t id;           /* request being assembled (or last completed) */
    uint8_t lastComplete; /* id reported in the response */
    uint16_t count;       /* fragments of the current request */
    uint16_t received;
    uint8_t **fragments;  /* count entries, NULL while missing */
    uint16_t *lengths;
    unsigned packetLoss, requestLoss;
} Assembler;

static void addLoss(unsigned *counter, unsigned n) {
    *counter = *counter + n > 255 ? 255 : *counter + n;
}

static void clearRequest(Assembler *a) {
    for (unsigned i = 0; i < a->count; i++) free(a->fragments[i]);
    free(a->fragments);
    free(a->lengths);
    a->fragments = NULL;
    a->lengths = NULL;
    a->count = a->received = 0;
}

/* Starts request id with count fragments, counting what is given up on the way. */
static int startRequest(Assembler *a, uint8_t id, uint16_t count) {
    if (a->started) {
        uint8_t ahead = id - a->id;
        unsigned skipped = ahead < 128 ? ahead - 1 : 0; /* else the sender started counting anew */
        if (!a->complete) {
            addLoss(&a->requestLoss, 1);
            addLoss(&a->packetLoss, a->count - a->received);
        }
        addLoss(&a->requestLoss, skipped);
        addLoss(&a->packetLoss, skipped);
    }
    clearRequest(a);
    a->started = 1;
    a->complete = 0;
    a->id = id;
    a->fragments = calloc(count, sizeof(uint8_t *));
    a->lengths = calloc(count, sizeof(uint16_t));
    if (a->fragments == NULL || a->lengths == NULL) {
        clearRequest(a);
        a->complete = 1;
        return 0;
    }
    a->count = count;
    return 1;
}

JNIEXPORT jlong JNICALL
Java_com_ralrotor_firemarshal_RequestAssembler_nativeInit(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(Assembler));
}

JNIEXPORT void JNICALL
Java_com_ralrotor_firemarshal_RequestAssembler_nativeRelease(JNIEnv *env, jobject thiz, jlong ptr) {
    Assembler *a = (Assembler *) (intptr_t) ptr;
    if (a == NULL) return;
    clearRequest(a);
    free(a);
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrotor_firemarshal_RequestAssembler_nativeProcess(JNIEnv *env, jobject thiz,
                                                             jbyteArray buffer, jint length, jlong ptr) {
    Assembler *a = (Assembler *) (intptr_t) ptr;
    uint8_t h[HEADER_SIZE + FRAGMENT_HEADER_SIZE];
    if (a == NULL || length < (jint) sizeof h || length > (*env)->GetArrayLength(env, buffer)) return NULL;
    (*env)->GetByteArrayRegion(env, buffer, 0, sizeof h, (jbyte *) h);

    unsigned n = h[4] << 8 | h[5], check = h[6] << 8 | h[7];
    if (memcmp(h, "DGTP", 4) != 0 || (n ^ check) != 0xFFFF || n < FRAGMENT_HEADER_SIZE
        || n > (unsigned) length - HEADER_SIZE || h[8] != VERSION) return NULL;
    uint8_t id = h[9];
    uint16_t index = h[10] << 8 | h[11], count = h[12] << 8 | h[13];
    if (count == 0 || index >= count) return NULL;

    uint8_t ahead = id - a->id;
    if (!a->started || (ahead > 0 && ahead < 256 - STALE_IDS)) {
        if (!startRequest(a, id, count)) return NULL;
    } else if (ahead != 0 || a->complete || count != a->count) {
        return NULL; /* older request, finished request or inconsistent fragment */
    }
    if (a->fragments[index] != NULL) return NULL;

    uint16_t fragmentLength = n - FRAGMENT_HEADER_SIZE;
    uint8_t *fragment = malloc(fragmentLength ? fragmentLength : 1);
    if (fragment == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, buffer, sizeof h, fragmentLength, (jbyte *) fragment);
    a->fragments[index] = fragment;
    a->lengths[index] = fragmentLength;
    if (++a->received < a->count) return NULL;

    size_t total = 0;
    for (unsigned i = 0; i < a->count; i++) total += a->lengths[i];
    jbyteArray request = total <= INT32_MAX ? (*env)->NewByteArray(env, (jsize) total) : NULL;
    if (request != NULL) {
        jsize offset = 0;
        for (unsigned i = 0; i < a->count; i++) {
            (*env)->SetByteArrayRegion(env, request, offset, a->lengths[i], (jbyte *) a->fragments[i]);
            offset += a->lengths[i];
        }
    }
    clearRequest(a);
    a->complete = 1;
    a->lastComplete = id;
    return request;
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrotor_firemarshal_RequestAssembler_nativeResponse(JNIEnv *env, jobject thiz, jlong ptr) {
    Assembler *a = (Assembler *) (intptr_t) ptr;
    jbyte response[4] = {VERSION, 0, 0, 0};
    if (a != NULL) {
        response[1] = (jbyte) a->lastComplete;
        response[2] = (jbyte) a->packetLoss;
        response[3] = (jbyte) a->requestLoss;
    }
    jbyteArray array = (*env)->NewByteArray(env, sizeof response);
    if (array != NULL) (*env)->SetByteArrayRegion(env, array, 0, sizeof response, response);
    return array;
}
