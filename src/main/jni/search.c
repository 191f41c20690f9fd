/*
 * Native side of garant.ru.NativeLib: full-text search, highlighting and document bodies read
 * from the content database. The bodies live in the FTS5 table TableDocumentStateIndex
 * (body, docid), whose rowid is the document row id.
 *
 * SearchTask's SQL ranks with four functions registered here on each connection:
 * quickoffsets(table) lists "column phrase token" for each match in the row, rank(offsets)
 * counts those matches, matchinfo(table) gives "matches tokens" of the row, and
 * rank_by_match_info(info) the share of matching tokens, in thousandths.
 */
#include <jni.h>
#include <sqlite3.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void quickoffsets(const Fts5ExtensionApi *api, Fts5Context *fts, sqlite3_context *ctx,
                         int argc, sqlite3_value **argv) {
    int count = 0;
    if (api->xInstCount(fts, &count) != SQLITE_OK) {
        sqlite3_result_error(ctx, "quickoffsets: no matches", -1);
        return;
    }
    sqlite3_str *out = sqlite3_str_new(NULL);
    for (int i = 0; i < count; i++) {
        int phrase, column, token;
        if (api->xInst(fts, i, &phrase, &column, &token) == SQLITE_OK) {
            sqlite3_str_appendf(out, i ? " %d %d %d" : "%d %d %d", column, phrase, token);
        }
    }
    sqlite3_result_text(ctx, sqlite3_str_finish(out), -1, sqlite3_free);
}

static void matchinfo(const Fts5ExtensionApi *api, Fts5Context *fts, sqlite3_context *ctx,
                      int argc, sqlite3_value **argv) {
    int count = 0, tokens = 0;
    api->xInstCount(fts, &count);
    api->xColumnSize(fts, -1, &tokens);
    char buf[48];
    snprintf(buf, sizeof buf, "%d %d", count, tokens);
    sqlite3_result_text(ctx, buf, -1, SQLITE_TRANSIENT);
}

static void rank(sqlite3_context *ctx, int argc, sqlite3_value **argv) {
    const char *offsets = (const char *) sqlite3_value_text(argv[0]);
    int numbers = 0;
    for (const char *p = offsets; p && *p;) {
        while (*p == ' ') p++;
        if (!*p) break;
        numbers++;
        while (*p && *p != ' ') p++;
    }
    sqlite3_result_int(ctx, numbers / 3);
}

static void rank_by_match_info(sqlite3_context *ctx, int argc, sqlite3_value **argv) {
    const char *info = (const char *) sqlite3_value_text(argv[0]);
    int count = 0, tokens = 0;
    if (info) sscanf(info, "%d %d", &count, &tokens);
    sqlite3_result_int(ctx, tokens > 0 ? count * 1000 / tokens : 0);
}

static fts5_api *get_fts5(sqlite3 *db) {
    fts5_api *api = NULL;
    sqlite3_stmt *stmt;
    if (sqlite3_prepare_v2(db, "SELECT fts5(?1)", -1, &stmt, NULL) != SQLITE_OK) return NULL;
    sqlite3_bind_pointer(stmt, 1, (void *) &api, "fts5_api_ptr", NULL);
    sqlite3_step(stmt);
    sqlite3_finalize(stmt);
    return api;
}

static sqlite3 *open_db(JNIEnv *env, jstring path) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    sqlite3 *db = NULL;
    int rc = sqlite3_open_v2(file, &db, SQLITE_OPEN_READONLY, NULL);
    (*env)->ReleaseStringUTFChars(env, path, file);
    fts5_api *api = rc == SQLITE_OK ? get_fts5(db) : NULL;
    if (api == NULL) {
        sqlite3_close(db);
        return NULL;
    }
    api->xCreateFunction(api, "quickoffsets", NULL, quickoffsets, NULL);
    api->xCreateFunction(api, "matchinfo", NULL, matchinfo, NULL);
    sqlite3_create_function(db, "rank", 1, SQLITE_UTF8 | SQLITE_DETERMINISTIC, NULL, rank, NULL, NULL);
    sqlite3_create_function(db, "rank_by_match_info", 1, SQLITE_UTF8 | SQLITE_DETERMINISTIC, NULL,
                            rank_by_match_info, NULL, NULL);
    return db;
}

static void bind_java_text(JNIEnv *env, sqlite3_stmt *stmt, int index, jstring value) {
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    sqlite3_bind_text(stmt, index, text, -1, SQLITE_TRANSIENT);
    (*env)->ReleaseStringUTFChars(env, value, text);
}

/* Runs the given SQL and returns its first column; null when the SQL fails. */
JNIEXPORT jlongArray JNICALL Java_garant_ru_NativeLib_FtsSearch(JNIEnv *env, jclass cls, jstring dbPath,
                                                                 jstring sql) {
    sqlite3 *db = open_db(env, dbPath);
    if (db == NULL) return NULL;
    sqlite3_stmt *stmt;
    const char *query = (*env)->GetStringUTFChars(env, sql, NULL);
    int rc = sqlite3_prepare_v2(db, query, -1, &stmt, NULL);
    (*env)->ReleaseStringUTFChars(env, sql, query);
    jlongArray result = NULL;
    if (rc == SQLITE_OK) {
        size_t size = 0, capacity = 64;
        jlong *ids = malloc(capacity * sizeof(jlong));
        while ((rc = sqlite3_step(stmt)) == SQLITE_ROW) {
            if (size == capacity) ids = realloc(ids, (capacity *= 2) * sizeof(jlong));
            ids[size++] = sqlite3_column_int64(stmt, 0);
        }
        if (rc == SQLITE_DONE) {
            result = (*env)->NewLongArray(env, (jsize) size);
            (*env)->SetLongArrayRegion(env, result, 0, (jsize) size, ids);
        }
        free(ids);
    }
    sqlite3_finalize(stmt);
    sqlite3_close(db);
    return result;
}

static jstring first_text(JNIEnv *env, sqlite3 *db, sqlite3_stmt *stmt) {
    jstring result = NULL;
    if (sqlite3_step(stmt) == SQLITE_ROW && sqlite3_column_text(stmt, 0) != NULL) {
        result = (*env)->NewStringUTF(env, (const char *) sqlite3_column_text(stmt, 0));
    }
    sqlite3_finalize(stmt);
    sqlite3_close(db);
    return result;
}

JNIEXPORT jstring JNICALL Java_garant_ru_NativeLib_LoadDocumentBody(JNIEnv *env, jclass cls, jstring dbPath,
                                                                     jlong rowID) {
    sqlite3 *db = open_db(env, dbPath);
    sqlite3_stmt *stmt;
    if (db == NULL) return NULL;
    if (sqlite3_prepare_v2(db, "SELECT body FROM TableDocumentStateIndex WHERE rowid = ?", -1, &stmt, NULL) != SQLITE_OK) {
        sqlite3_close(db);
        return NULL;
    }
    sqlite3_bind_int64(stmt, 1, rowID);
    return first_text(env, db, stmt);
}

/* The row's body with each match wrapped as markBefore hlBefore match hlAfter markAfter; null
 * when the row does not match the query. */
JNIEXPORT jstring JNICALL Java_garant_ru_NativeLib_FtsQuickOffsets(JNIEnv *env, jclass cls, jstring dbPath,
                                                                    jstring query, jstring hlBefore,
                                                                    jstring hlAfter, jstring markBefore,
                                                                    jstring markAfter, jlong rowID) {
    sqlite3 *db = open_db(env, dbPath);
    sqlite3_stmt *stmt;
    if (db == NULL) return NULL;
    if (sqlite3_prepare_v2(db, "SELECT highlight(TableDocumentStateIndex, 0, ?1 || ?2, ?3 || ?4) "
                               "FROM TableDocumentStateIndex WHERE TableDocumentStateIndex MATCH ?5 AND rowid = ?6",
                           -1, &stmt, NULL) != SQLITE_OK) {
        sqlite3_close(db);
        return NULL;
    }
    bind_java_text(env, stmt, 1, markBefore);
    bind_java_text(env, stmt, 2, hlBefore);
    bind_java_text(env, stmt, 3, hlAfter);
    bind_java_text(env, stmt, 4, markAfter);
    bind_java_text(env, stmt, 5, query);
    sqlite3_bind_int64(stmt, 6, rowID);
    return first_text(env, db, stmt);
}
