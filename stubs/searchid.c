/*
 * Stand-in for the maker's libSearchId.so, which can't be had. It reads the plain GGP text
 * format: one entry a line, "<type>\t<id as 8 hex digits>\t<field>[\t<field>...]", UTF-8.
 * getTextFromLibReturnByte(id, type) gives the entry's fields joined by a NUL byte, or an empty
 * array when there is no such entry. One library is open at a time.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct entry {
    unsigned int id;
    int type;
    char *text; /* fields joined by NUL */
    int length;
};

static struct entry *entries = NULL;
static int count = 0;

static void close_library(void)
{
    for (int i = 0; i < count; i++) {
        free(entries[i].text);
    }
    free(entries);
    entries = NULL;
    count = 0;
}

/* Parses one line in place; returns 0 when it is not an entry. */
static int parse_line(char *line, struct entry *out)
{
    size_t n = strcspn(line, "\r\n");
    line[n] = '\0';
    char *tab = strchr(line, '\t');
    if (tab == NULL) {
        return 0;
    }
    *tab = '\0';
    char *end;
    long type = strtol(line, &end, 10);
    if (end == line || *end != '\0') {
        return 0;
    }
    char *id = tab + 1;
    tab = strchr(id, '\t');
    if (tab == NULL || tab - id != 8) {
        return 0;
    }
    *tab = '\0';
    unsigned long value = strtoul(id, &end, 16);
    if (*end != '\0') {
        return 0;
    }
    char *fields = tab + 1;
    int length = (int) strlen(fields);
    out->text = malloc(length + 1);
    if (out->text == NULL) {
        return 0;
    }
    for (int i = 0; i <= length; i++) {
        out->text[i] = fields[i] == '\t' ? '\0' : fields[i];
    }
    out->id = (unsigned int) value;
    out->type = (int) type;
    out->length = length;
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_renvenix_dbs_SearchId_ggpOpen(JNIEnv *env, jobject self, jstring path)
{
    (void) self;
    close_library();
    if (path == NULL) {
        return -1;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "r");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL) {
        return -1;
    }
    int capacity = 0;
    char line[4096];
    while (fgets(line, sizeof line, file) != NULL) {
        if (count == capacity) {
            capacity = capacity == 0 ? 64 : capacity * 2;
            struct entry *grown = realloc(entries, capacity * sizeof *entries);
            if (grown == NULL) {
                fclose(file);
                close_library();
                return -2;
            }
            entries = grown;
        }
        if (parse_line(line, &entries[count])) {
            count++;
        }
    }
    fclose(file);
    return 0;
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvenix_dbs_SearchId_getTextFromLibReturnByte(JNIEnv *env, jobject self, jint id, jint type)
{
    (void) self;
    for (int i = 0; i < count; i++) {
        if (entries[i].id == (unsigned int) id && entries[i].type == type) {
            jbyteArray text = (*env)->NewByteArray(env, entries[i].length);
            (*env)->SetByteArrayRegion(env, text, 0, entries[i].length, (const jbyte *) entries[i].text);
            return text;
        }
    }
    return (*env)->NewByteArray(env, 0);
}

JNIEXPORT void JNICALL
Java_com_renvenix_dbs_SearchId_ggpClose(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
    close_library();
}
