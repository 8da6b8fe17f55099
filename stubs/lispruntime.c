/*
 * Stand-in for the Lisp runtime that hosts com.zalterix.LispCalls. The real runtime is a host
 * program that is not rebuilt here; this library plays its part over JNI so that the project's
 * Java code runs. When loaded it binds the native methods of whichever copy of LispCalls is on
 * the class path and reports that initialization has finished. It holds a small Lisp world:
 * package COMMON-LISP (nickname CL) with the functions +, STRING-UPCASE, SET and SYMBOL-VALUE,
 * and package COMMON-LISP-USER (nickname CL-USER) with the function MAKE-CALCULATOR and the
 * variable *RESULT*. Names are written PACKAGE:SYMBOL. A Lisp error comes back as a Java
 * RuntimeException.
 */
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* A Lisp value. kind: 0 unbound, 'N' NIL, 'T' T, 'I' integer, 'D' float, 'C' character,
   'X' string (s, malloc'd), 'O' Java object (o). */
typedef struct {
    char kind;
    jlong i;
    jdouble d;
    char *s;
    jobject o;
} value;

typedef int (*lisp_function)(JNIEnv *env, int argc, value *argv, value *result);

typedef struct {
    const char *package;
    const char *nickname;
    const char *name;
    lisp_function function;     /* NULL for a variable */
    value value;                /* its string is malloc'd, its object a global reference */
} symbol;

/* A proxy made by Lisp: which Lisp function serves each (interface, method) index pair. */
typedef struct {
    int live;
    int count;
    struct { int interface_index, method_index, function; } methods[8];
} proxy;

static int lisp_plus(JNIEnv *env, int argc, value *argv, value *result);
static int lisp_string_upcase(JNIEnv *env, int argc, value *argv, value *result);
static int lisp_set(JNIEnv *env, int argc, value *argv, value *result);
static int lisp_symbol_value(JNIEnv *env, int argc, value *argv, value *result);
static int lisp_make_calculator(JNIEnv *env, int argc, value *argv, value *result);

enum { PLUS, STRING_UPCASE, SET, SYMBOL_VALUE, MAKE_CALCULATOR, RESULT, SYMBOL_COUNT };

static symbol symbols[SYMBOL_COUNT] = {
    [PLUS] = {"COMMON-LISP", "CL", "+", lisp_plus},
    [STRING_UPCASE] = {"COMMON-LISP", "CL", "STRING-UPCASE", lisp_string_upcase},
    [SET] = {"COMMON-LISP", "CL", "SET", lisp_set},
    [SYMBOL_VALUE] = {"COMMON-LISP", "CL", "SYMBOL-VALUE", lisp_symbol_value},
    [MAKE_CALCULATOR] = {"COMMON-LISP-USER", "CL-USER", "MAKE-CALCULATOR", lisp_make_calculator},
    [RESULT] = {"COMMON-LISP-USER", "CL-USER", "*RESULT*", NULL},
};

/* The interfaces a calculator implements, in order, and the Lisp function behind each one's method. */
static const struct { const char *interface, *method; int function; } calculator[] = {
    {"java/util/function/IntBinaryOperator", "applyAsInt", PLUS},
    {"java/util/function/UnaryOperator", "apply", STRING_UPCASE},
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;   /* guards symbol values and proxies */
static proxy *proxies;
static int proxy_count;

static jclass lisp_calls, runtime_exception, class_class, integer_class, long_class, double_class,
    boolean_class, character_class;
static jmethodID get_proxy_definitions, create_proxy_instance, create_types_string, get_class_loader,
    long_value, double_value, boolean_value, char_value, integer_of, long_of, double_of, boolean_of,
    character_of;

static int lisp_error(JNIEnv *env, const char *format, ...)
{
    char message[512];
    va_list ap;
    va_start(ap, format);
    vsnprintf(message, sizeof message, format, ap);
    va_end(ap);
    (*env)->ThrowNew(env, runtime_exception, message);
    return -1;
}

static int type_error(JNIEnv *env, const value *v, const char *type)
{
    char text[256];
    switch (v->kind) {
    case 'N': strcpy(text, "NIL"); break;
    case 'T': strcpy(text, "T"); break;
    case 'I': snprintf(text, sizeof text, "%lld", (long long)v->i); break;
    case 'D': snprintf(text, sizeof text, "%g", v->d); break;
    case 'C': snprintf(text, sizeof text, "#\\%c", (int)v->i); break;
    case 'X': snprintf(text, sizeof text, "\"%s\"", v->s); break;
    default: strcpy(text, "#<JAVA-OBJECT>"); break;
    }
    return lisp_error(env, "The value %s is not of type %s", text, type);
}

static int arity(JNIEnv *env, int symbol_id, int argc, int wanted)
{
    if (argc == wanted)
        return 0;
    return lisp_error(env, "%s:%s takes %d arguments, not %d", symbols[symbol_id].nickname,
                      symbols[symbol_id].name, wanted, argc);
}

/* A copy of src whose object is a global reference when global, else a local one. */
static value value_copy(JNIEnv *env, const value *src, int global)
{
    value copy = *src;
    if (src->s)
        copy.s = strdup(src->s);
    if (src->o)
        copy.o = global ? (*env)->NewGlobalRef(env, src->o) : (*env)->NewLocalRef(env, src->o);
    return copy;
}

static void value_free(JNIEnv *env, value *v, int global)
{
    free(v->s);
    if (v->o) {
        if (global)
            (*env)->DeleteGlobalRef(env, v->o);
        else
            (*env)->DeleteLocalRef(env, v->o);
    }
    memset(v, 0, sizeof *v);
}

/* The id of the symbol called name, or -3 for an unknown package, -1 for a symbol the package
   lacks and, when functions_only, -10 for a symbol that is not a function. */
static int find_symbol(const char *name, int functions_only)
{
    const char *colon = strchr(name, ':');
    size_t length = colon ? (size_t)(colon - name) : 0;
    int package_found = 0;
    for (int id = 0; colon && id < SYMBOL_COUNT; id++) {
        const symbol *sym = &symbols[id];
        if ((strlen(sym->package) != length || strncmp(sym->package, name, length) != 0)
            && (strlen(sym->nickname) != length || strncmp(sym->nickname, name, length) != 0))
            continue;
        package_found = 1;
        if (strcmp(sym->name, colon + 1) == 0)
            return (functions_only && sym->function == NULL) ? -10 : id;
    }
    return package_found ? -1 : -3;
}

static int find_symbol_named(JNIEnv *env, jstring name, int functions_only)
{
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    int id = find_symbol(text, functions_only);
    (*env)->ReleaseStringUTFChars(env, name, text);
    return id;
}

/* The Lisp value of a Java argument, read by its type character as create_types_string writes it. */
static value read_argument(JNIEnv *env, jobject arg, char type)
{
    value v = {'N'};
    if (arg == NULL)
        return v;
    switch (type) {
    case 'I': case 'J': case 'S': case 'B':
        v.kind = 'I';
        v.i = (*env)->CallLongMethod(env, arg, long_value);
        break;
    case 'D': case 'F':
        v.kind = 'D';
        v.d = (*env)->CallDoubleMethod(env, arg, double_value);
        break;
    case 'C':
        v.kind = 'C';
        v.i = (*env)->CallCharMethod(env, arg, char_value);
        break;
    case 'Z':
        v.kind = (*env)->CallBooleanMethod(env, arg, boolean_value) ? 'T' : 'N';
        break;
    case 'X': {
        const char *text = (*env)->GetStringUTFChars(env, arg, NULL);
        v.kind = 'X';
        v.s = strdup(text);
        (*env)->ReleaseStringUTFChars(env, arg, text);
        break;
    }
    default:
        v.kind = 'O';
        v.o = arg;
        return v;
    }
    (*env)->DeleteLocalRef(env, arg);
    return v;
}

/* Runs the function of symbol id on args, each read by its character in types. */
static int run(JNIEnv *env, jint id, jobjectArray args, jstring types, value *result)
{
    int argc = args ? (*env)->GetArrayLength(env, args) : 0;
    value argv[argc + 1];
    const char *type_chars;
    int status;
    if (id < 0 || id >= SYMBOL_COUNT || symbols[id].function == NULL)
        return lisp_error(env, "No Lisp function has the id %d", id);
    type_chars = types ? (*env)->GetStringUTFChars(env, types, NULL) : NULL;
    for (int i = 0; i < argc; i++)
        argv[i] = read_argument(env, (*env)->GetObjectArrayElement(env, args, i), type_chars[i]);
    if (types)
        (*env)->ReleaseStringUTFChars(env, types, type_chars);
    status = symbols[id].function(env, argc, argv, result);
    for (int i = 0; i < argc; i++)
        value_free(env, &argv[i], 0);
    return status;
}

static jobject box(JNIEnv *env, const value *v)
{
    switch (v->kind) {
    case 'T': return (*env)->CallStaticObjectMethod(env, boolean_class, boolean_of, JNI_TRUE);
    case 'I':
        if (v->i == (jint)v->i)
            return (*env)->CallStaticObjectMethod(env, integer_class, integer_of, (jint)v->i);
        return (*env)->CallStaticObjectMethod(env, long_class, long_of, v->i);
    case 'D': return (*env)->CallStaticObjectMethod(env, double_class, double_of, v->d);
    case 'C': return (*env)->CallStaticObjectMethod(env, character_class, character_of, (jchar)v->i);
    case 'X': return (*env)->NewStringUTF(env, v->s);
    case 'O': return (*env)->NewLocalRef(env, v->o);
    default: return NULL;
    }
}

static int lisp_plus(JNIEnv *env, int argc, value *argv, value *result)
{
    jlong integers = 0;
    jdouble floats = 0;
    int floating = 0;
    for (int i = 0; i < argc; i++) {
        if (argv[i].kind == 'I')
            integers += argv[i].i;
        else if (argv[i].kind == 'D')
            floats += argv[i].d, floating = 1;
        else
            return type_error(env, &argv[i], "NUMBER");
    }
    result->kind = floating ? 'D' : 'I';
    if (floating)
        result->d = floats + (jdouble)integers;
    else
        result->i = integers;
    return 0;
}

static int lisp_string_upcase(JNIEnv *env, int argc, value *argv, value *result)
{
    if (arity(env, STRING_UPCASE, argc, 1))
        return -1;
    if (argv[0].kind != 'X')
        return type_error(env, &argv[0], "STRING");
    result->kind = 'X';
    result->s = strdup(argv[0].s);
    for (char *c = result->s; *c; c++)
        *c = (char)toupper((unsigned char)*c);
    return 0;
}

/* The variable named by a string argument, as SET and SYMBOL-VALUE take it. */
static int variable(JNIEnv *env, const value *name)
{
    int id;
    if (name->kind != 'X')
        return type_error(env, name, "SYMBOL");
    id = find_symbol(name->s, 0);
    if (id < 0)
        lisp_error(env, "No symbol is named %s", name->s);
    return id;
}

static int lisp_set(JNIEnv *env, int argc, value *argv, value *result)
{
    int id;
    if (arity(env, SET, argc, 2) || (id = variable(env, &argv[0])) < 0)
        return -1;
    pthread_mutex_lock(&lock);
    value_free(env, &symbols[id].value, 1);
    symbols[id].value = value_copy(env, &argv[1], 1);
    pthread_mutex_unlock(&lock);
    *result = value_copy(env, &argv[1], 0);
    return 0;
}

static int lisp_symbol_value(JNIEnv *env, int argc, value *argv, value *result)
{
    int id;
    if (arity(env, SYMBOL_VALUE, argc, 1) || (id = variable(env, &argv[0])) < 0)
        return -1;
    pthread_mutex_lock(&lock);
    *result = value_copy(env, &symbols[id].value, 0);
    pthread_mutex_unlock(&lock);
    if (result->kind == 0)
        return lisp_error(env, "The variable %s:%s is unbound", symbols[id].nickname, symbols[id].name);
    return 0;
}

/* Makes a Java proxy whose calculator methods run the Lisp functions in the calculator table. */
static int lisp_make_calculator(JNIEnv *env, int argc, value *argv, value *result)
{
    int count = sizeof calculator / sizeof calculator[0];
    jobjectArray interfaces;
    jstring definitions;
    const char *text, *at;
    proxy made = {1, 0};
    jlong id;
    char name[64];
    if (arity(env, MAKE_CALCULATOR, argc, 0))
        return -1;
    interfaces = (*env)->NewObjectArray(env, count, class_class, NULL);
    for (int i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, interfaces, i, (*env)->FindClass(env, calculator[i].interface));
    /* "count:name=return<n,types;...|" per interface, in the order LispCalls.invoke indexes them. */
    definitions = (*env)->CallStaticObjectMethod(env, lisp_calls, get_proxy_definitions, interfaces);
    if ((*env)->ExceptionCheck(env))
        return -1;
    text = (*env)->GetStringUTFChars(env, definitions, NULL);
    at = text;
    for (int interface_index = 0; *at; interface_index++) {
        int methods = (int)strtol(at, (char **)&at, 10);
        at++;
        for (int method_index = 0; method_index < methods; method_index++) {
            size_t length = strcspn(at, "=");
            if (interface_index < count && strlen(calculator[interface_index].method) == length
                && strncmp(calculator[interface_index].method, at, length) == 0
                && made.count < (int)(sizeof made.methods / sizeof made.methods[0])) {
                made.methods[made.count].interface_index = interface_index;
                made.methods[made.count].method_index = method_index;
                made.methods[made.count++].function = calculator[interface_index].function;
            }
            at = strchr(at, ';') + 1;
        }
        at++;
    }
    (*env)->ReleaseStringUTFChars(env, definitions, text);
    pthread_mutex_lock(&lock);
    proxies = realloc(proxies, (proxy_count + 1) * sizeof *proxies);
    proxies[proxy_count] = made;
    id = proxy_count++;
    pthread_mutex_unlock(&lock);
    snprintf(name, sizeof name, "%s:%s", symbols[MAKE_CALCULATOR].package, symbols[MAKE_CALCULATOR].name);
    result->kind = 'O';
    result->o = (*env)->CallStaticObjectMethod(env, lisp_calls, create_proxy_instance, id, interfaces,
        (*env)->NewStringUTF(env, name),
        (*env)->CallObjectMethod(env, lisp_calls, get_class_loader));
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static jint JNICALL native_external_interner_for_call(JNIEnv *env, jclass cls, jstring name)
{
    return find_symbol_named(env, name, 1);
}

static jint JNICALL native_external_interner(JNIEnv *env, jclass cls, jstring name)
{
    return find_symbol_named(env, name, 0);
}

/* Runs the function and checks that its result is an integer or, when floats, any number. */
static int number_result(JNIEnv *env, jint id, jobjectArray args, jstring types, int floats, value *result)
{
    if (run(env, id, args, types, result) == 0) {
        if (result->kind == 'I' || (floats && result->kind == 'D'))
            return 0;
        type_error(env, result, floats ? "NUMBER" : "INTEGER");
    }
    value_free(env, result, 0);
    return -1;
}

static jint JNICALL native_internal_invoke_int(JNIEnv *env, jclass cls, jint app_id, jint id,
                                               jobjectArray args, jstring types)
{
    value result = {0};
    return number_result(env, id, args, types, 0, &result) ? 0 : (jint)result.i;
}

static jlong JNICALL native_internal_invoke_long(JNIEnv *env, jclass cls, jint app_id, jint id,
                                                 jobjectArray args, jstring types)
{
    value result = {0};
    return number_result(env, id, args, types, 0, &result) ? 0 : result.i;
}

static jdouble JNICALL native_internal_invoke_double(JNIEnv *env, jclass cls, jint app_id, jint id,
                                                     jobjectArray args, jstring types)
{
    value result = {0};
    if (number_result(env, id, args, types, 1, &result))
        return 0;
    return result.kind == 'I' ? (jdouble)result.i : result.d;
}

static jobject JNICALL native_internal_invoke_object(JNIEnv *env, jclass cls, jint app_id, jint id,
                                                     jobjectArray args, jstring types)
{
    value result = {0};
    jobject answer = NULL;
    if (run(env, id, args, types, &result) == 0)
        answer = box(env, &result);
    value_free(env, &result, 0);
    return answer;
}

static void JNICALL native_internal_invoke_void(JNIEnv *env, jclass cls, jint app_id, jint id,
                                                jobjectArray args, jstring types)
{
    value result = {0};
    run(env, id, args, types, &result);
    value_free(env, &result, 0);
}

static jobject JNICALL createLispProxy(JNIEnv *env, jclass cls, jstring name)
{
    int id = find_symbol_named(env, name, 1);
    if (id < 0) {
        const char *text = (*env)->GetStringUTFChars(env, name, NULL);
        lisp_error(env, "No Lisp function is named %s", text);
        (*env)->ReleaseStringUTFChars(env, name, text);
        return NULL;
    }
    return native_internal_invoke_object(env, cls, 0, id, NULL, NULL);
}

static jobject JNICALL invoke_with_index(JNIEnv *env, jclass cls, jlong id, jint interface_index,
                                         jint method_index, jobjectArray args)
{
    int function = -1;
    jstring types = args ? (*env)->CallStaticObjectMethod(env, cls, create_types_string, args) : NULL;
    pthread_mutex_lock(&lock);
    for (int i = 0; id >= 0 && id < proxy_count && proxies[id].live && i < proxies[id].count; i++)
        if (proxies[id].methods[i].interface_index == interface_index
            && proxies[id].methods[i].method_index == method_index)
            function = proxies[id].methods[i].function;
    pthread_mutex_unlock(&lock);
    if (function < 0) {
        lisp_error(env, "Lisp proxy %lld has no method %d of interface %d", (long long)id,
                   method_index, interface_index);
        return NULL;
    }
    return native_internal_invoke_object(env, cls, 0, function, args, types);
}

static void JNICALL internal_eliminate_lisp_proxy_reference(JNIEnv *env, jclass cls, jlong id)
{
    pthread_mutex_lock(&lock);
    if (id >= 0 && id < proxy_count)
        proxies[id].live = 0;
    pthread_mutex_unlock(&lock);
}

static JNINativeMethod natives[] = {
    {"native_external_interner_for_call", "(Ljava/lang/String;)I", native_external_interner_for_call},
    {"native_external_interner", "(Ljava/lang/String;)I", native_external_interner},
    {"native_internal_invoke_int", "(II[Ljava/lang/Object;Ljava/lang/String;)I", native_internal_invoke_int},
    {"native_internal_invoke_long", "(II[Ljava/lang/Object;Ljava/lang/String;)J", native_internal_invoke_long},
    {"native_internal_invoke_double", "(II[Ljava/lang/Object;Ljava/lang/String;)D", native_internal_invoke_double},
    {"native_internal_invoke_object", "(II[Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;",
     native_internal_invoke_object},
    {"native_internal_invoke_void", "(II[Ljava/lang/Object;Ljava/lang/String;)V", native_internal_invoke_void},
    {"createLispProxy", "(Ljava/lang/String;)Ljava/lang/Object;", createLispProxy},
    {"invoke_with_index", "(JII[Ljava/lang/Object;)Ljava/lang/Object;", invoke_with_index},
    {"internal_eliminate_lisp_proxy_reference", "(J)V", internal_eliminate_lisp_proxy_reference},
};

static jclass global_class(JNIEnv *env, const char *name)
{
    return (*env)->NewGlobalRef(env, (*env)->FindClass(env, name));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass number;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK)
        return JNI_ERR;
    lisp_calls = global_class(env, "com/zalterix/LispCalls");
    if (lisp_calls == NULL)
        return JNI_ERR;
    /* One at a time, so that a method this copy of LispCalls lacks skips only itself. */
    for (size_t i = 0; i < sizeof natives / sizeof natives[0]; i++)
        if ((*env)->RegisterNatives(env, lisp_calls, &natives[i], 1) != 0)
            (*env)->ExceptionClear(env);
    runtime_exception = global_class(env, "java/lang/RuntimeException");
    class_class = global_class(env, "java/lang/Class");
    integer_class = global_class(env, "java/lang/Integer");
    long_class = global_class(env, "java/lang/Long");
    double_class = global_class(env, "java/lang/Double");
    boolean_class = global_class(env, "java/lang/Boolean");
    character_class = global_class(env, "java/lang/Character");
    number = (*env)->FindClass(env, "java/lang/Number");
    long_value = (*env)->GetMethodID(env, number, "longValue", "()J");
    double_value = (*env)->GetMethodID(env, number, "doubleValue", "()D");
    boolean_value = (*env)->GetMethodID(env, boolean_class, "booleanValue", "()Z");
    char_value = (*env)->GetMethodID(env, character_class, "charValue", "()C");
    integer_of = (*env)->GetStaticMethodID(env, integer_class, "valueOf", "(I)Ljava/lang/Integer;");
    long_of = (*env)->GetStaticMethodID(env, long_class, "valueOf", "(J)Ljava/lang/Long;");
    double_of = (*env)->GetStaticMethodID(env, double_class, "valueOf", "(D)Ljava/lang/Double;");
    boolean_of = (*env)->GetStaticMethodID(env, boolean_class, "valueOf", "(Z)Ljava/lang/Boolean;");
    character_of = (*env)->GetStaticMethodID(env, character_class, "valueOf", "(C)Ljava/lang/Character;");
    get_class_loader = (*env)->GetMethodID(env, class_class, "getClassLoader", "()Ljava/lang/ClassLoader;");
    get_proxy_definitions = (*env)->GetStaticMethodID(env, lisp_calls, "internal_getProxyDefinitions",
        "([Ljava/lang/Class;)Ljava/lang/String;");
    create_proxy_instance = (*env)->GetStaticMethodID(env, lisp_calls, "internal_createProxyInstance",
        "(J[Ljava/lang/Class;Ljava/lang/String;Ljava/lang/ClassLoader;)Ljava/lang/Object;");
    create_types_string = (*env)->GetStaticMethodID(env, lisp_calls, "create_types_string",
        "([Ljava/lang/Object;)Ljava/lang/String;");
    /* The runtime is up: LispCalls' waiting callers may go on. */
    (*env)->CallStaticVoidMethod(env, lisp_calls,
        (*env)->GetStaticMethodID(env, lisp_calls, "internal_finishedInitialization", "()V"));
    return JNI_VERSION_1_8;
}
