/*
 * Pairs a list of loaded DocumentState objects with the DBTaskRequest they answer.
 */
package garant.ru.tasks;

import garant.ru.object.DocumentState;

import java.util.List;

public class DBTaskResponse {

    public List<DocumentState> docs;
    public DBTaskRequest request;

    public DBTaskResponse() {

    }

    public DBTaskResponse(DBTaskRequest request) {
        this.request = request;
    }
}
