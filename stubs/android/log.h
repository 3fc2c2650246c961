/* Stand-in for the Android NDK's log header: the glue's log lines go to standard error. */
#pragma once
#include <stdio.h>
enum { ANDROID_LOG_INFO = 4, ANDROID_LOG_FATAL = 7 };
#define __android_log_print(prio, tag, ...) \
	(fprintf(stderr, "%s: ", tag), fprintf(stderr, __VA_ARGS__), fputc('\n', stderr))
