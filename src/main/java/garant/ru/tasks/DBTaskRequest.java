/*
 * Mutable holder that pairs a REQUEST_TYPE naming which document load is wanted with, optionally,
 * the DocumentState it concerns.
 */
package garant.ru.tasks;

import garant.ru.object.DocumentState;

public class DBTaskRequest {

    public REQUEST_TYPE requestType;
    public DocumentState doc;

    public DBTaskRequest() {

    }

    public DBTaskRequest(REQUEST_TYPE REQUEST_TYPE) {
        this.requestType = REQUEST_TYPE;
    }

    public enum REQUEST_TYPE {
        LOAD_MAIN, LOAD_NEXT_PAGE,RESTORE_PREVIOUS_PAGE,LOAD_PREV_PAGE,LOAD_MULTI
    }
}
