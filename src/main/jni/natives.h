/* Shared helpers of the syrinex-client-android-sdk-natives library. */
#ifndef SYRINEX_NATIVES_H
#define SYRINEX_NATIVES_H

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

/* Copies up to max 16-bit little-endian samples of a Java byte array into a new buffer; *count
 * receives how many were copied. The caller frees the buffer. */
static inline int16_t *read_samples(JNIEnv *env, jbyteArray data, int max, int *count)
{
	int available = (*env)->GetArrayLength(env, data) / 2;
	int n = max < available ? max : available;
	int16_t *samples = malloc(sizeof(int16_t) * (n > 0 ? n : 1));
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	for (int i = 0; i < n; i++)
		samples[i] = (int16_t)((uint8_t)bytes[2 * i] | ((uint8_t)bytes[2 * i + 1] << 8));
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	*count = n < 0 ? 0 : n;
	return samples;
}

#endif
