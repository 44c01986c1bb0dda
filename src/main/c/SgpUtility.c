/*
 * libSgpUtility: the native half of com.solrodex.sgp.SgpUtility.
 *
 * Files: fileName NULL is the app's data file (line 1 the term id, then the account lines that
 * SgpUtility.readAuthInfo / saveAuthInfo read and write); useSVNO selects the shared area on
 * external storage instead of the app's files dir; a non-zero svno keeps the files of each
 * server version apart. The text is stored as it is given.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define DATA_FILE_NAME ".sgpdata"
#define SHARED_DIR_NAME ".sgp"

/* context.<method>() returning an object, or NULL */
static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    if (mid == NULL) {
        return NULL;
    }
    return (*env)->CallObjectMethod(env, obj, mid);
}

/* a copy of a Java string's text, or NULL */
static char *copy_string(JNIEnv *env, jstring str)
{
    if (str == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
    return copy;
}

/* File.getAbsolutePath() */
static char *file_path(JNIEnv *env, jobject file)
{
    if (file == NULL) {
        return NULL;
    }
    return copy_string(env, (jstring) call_object(env, file, "getAbsolutePath", "()Ljava/lang/String;"));
}

/* the directory of the area: external storage's shared folder, or the app's files dir */
static char *area_dir(JNIEnv *env, jobject context, jboolean useSVNO)
{
    if (!useSVNO) {
        return file_path(env, call_object(env, context, "getFilesDir", "()Ljava/io/File;"));
    }
    jclass envCls = (*env)->FindClass(env, "android/os/Environment");
    jmethodID mid = (*env)->GetStaticMethodID(env, envCls, "getExternalStorageDirectory", "()Ljava/io/File;");
    char *ext = file_path(env, (*env)->CallStaticObjectMethod(env, envCls, mid));
    if (ext == NULL) {
        return NULL;
    }
    char *dir = malloc(strlen(ext) + strlen(SHARED_DIR_NAME) + 2);
    sprintf(dir, "%s/%s", ext, SHARED_DIR_NAME);
    free(ext);
    return dir;
}

/* the full path of the file, or NULL when the area can't be found */
static char *file_name_path(JNIEnv *env, jobject context, jstring fileName, jboolean useSVNO, jint svno, char **dirOut)
{
    char *dir = area_dir(env, context, useSVNO);
    if (dir == NULL) {
        return NULL;
    }
    char *name = copy_string(env, fileName);
    const char *base = name != NULL ? name : DATA_FILE_NAME;
    char *path = malloc(strlen(dir) + strlen(base) + 16);
    if (svno != 0) {
        sprintf(path, "%s/%s.%d", dir, base, (int) svno);
    } else {
        sprintf(path, "%s/%s", dir, base);
    }
    free(name);
    if (dirOut != NULL) {
        *dirOut = dir;
    } else {
        free(dir);
    }
    return path;
}

JNIEXPORT jstring JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeReadFile(JNIEnv *env, jclass cls, jobject context, jstring fileName,
                                                 jboolean useSVNO, jint svno)
{
    char *path = file_name_path(env, context, fileName, useSVNO, svno, NULL);
    if (path == NULL) {
        return NULL;
    }
    FILE *fp = fopen(path, "rb");
    free(path);
    if (fp == NULL) {
        return NULL;
    }
    size_t size = 0, cap = 256;
    char *buf = malloc(cap);
    size_t n;
    while ((n = fread(buf + size, 1, cap - size - 1, fp)) > 0) {
        size += n;
        if (cap - size - 1 == 0) {
            cap *= 2;
            buf = realloc(buf, cap);
        }
    }
    fclose(fp);
    buf[size] = '\0';
    jstring result = (*env)->NewStringUTF(env, buf);
    free(buf);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeWriteFile(JNIEnv *env, jclass cls, jobject context, jstring fileName,
                                                  jboolean useSVNO, jint svno, jstring data)
{
    char *dir = NULL;
    char *path = file_name_path(env, context, fileName, useSVNO, svno, &dir);
    if (path == NULL || data == NULL) {
        free(path);
        free(dir);
        return -1;
    }
    if (mkdir(dir, 0700) != 0 && errno != EEXIST) {
        free(path);
        free(dir);
        return -1;
    }
    free(dir);
    FILE *fp = fopen(path, "wb");
    free(path);
    if (fp == NULL) {
        return -1;
    }
    char *text = copy_string(env, data);
    size_t len = strlen(text);
    int ok = fwrite(text, 1, len, fp) == len;
    free(text);
    if (fclose(fp) != 0) {
        ok = 0;
    }
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeDeleteFile(JNIEnv *env, jclass cls, jobject context, jstring fileName,
                                                   jboolean useSVNO, jint svno)
{
    char *path = file_name_path(env, context, fileName, useSVNO, svno, NULL);
    if (path == NULL) {
        return -1;
    }
    int rc = unlink(path);
    free(path);
    return (rc == 0 || errno == ENOENT) ? 0 : -1;
}

/* a static String field of android.os.Build or Build.VERSION */
static char *build_field(JNIEnv *env, const char *className, const char *field)
{
    jclass cls = (*env)->FindClass(env, className);
    jfieldID fid = (*env)->GetStaticFieldID(env, cls, field, "Ljava/lang/String;");
    return copy_string(env, (jstring) (*env)->GetStaticObjectField(env, cls, fid));
}

/* "<package>/<versionName> (Android <release>; <model>)" */
JNIEXPORT jstring JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeGetUserAgent(JNIEnv *env, jclass cls, jobject context)
{
    jstring pkgName = (jstring) call_object(env, context, "getPackageName", "()Ljava/lang/String;");
    jobject pm = call_object(env, context, "getPackageManager", "()Landroid/content/pm/PackageManager;");
    char *version = NULL;
    if (pm != NULL) {
        jclass pmCls = (*env)->GetObjectClass(env, pm);
        jmethodID mid = (*env)->GetMethodID(env, pmCls, "getPackageInfo",
                                            "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;");
        jobject info = (*env)->CallObjectMethod(env, pm, mid, pkgName, 0);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        } else if (info != NULL) {
            jclass infoCls = (*env)->GetObjectClass(env, info);
            jfieldID fid = (*env)->GetFieldID(env, infoCls, "versionName", "Ljava/lang/String;");
            version = copy_string(env, (jstring) (*env)->GetObjectField(env, info, fid));
        }
    }
    char *pkg = copy_string(env, pkgName);
    char *release = build_field(env, "android/os/Build$VERSION", "RELEASE");
    char *model = build_field(env, "android/os/Build", "MODEL");
    const char *parts[] = {pkg, version, release, model};
    size_t len = 32;
    for (int i = 0; i < 4; i++) {
        len += parts[i] != NULL ? strlen(parts[i]) : 0;
    }
    char *ua = malloc(len);
    snprintf(ua, len, "%s/%s (Android %s; %s)", pkg ? pkg : "", version ? version : "0",
             release ? release : "", model ? model : "");
    jstring result = (*env)->NewStringUTF(env, ua);
    free(ua);
    free(pkg);
    free(version);
    free(release);
    free(model);
    return result;
}

/* nonzero when an su binary stands in one of its usual places (a rooted device) */
JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeCheckNT(JNIEnv *env, jclass cls, jobject context)
{
    static const char *places[] = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
        "/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su", "/data/local/su",
    };
    for (size_t i = 0; i < sizeof(places) / sizeof(places[0]); i++) {
        if (access(places[i], F_OK) == 0) {
            return 1;
        }
    }
    return 0;
}
