package galmelin.userbase.res;

import galmelin.http.BadResponseException;

/**
 * Thrown when a result of the same data name is already stored or queued.
 */
public class DuplicateResultException extends BadResponseException {
  public DuplicateResultException(String data_name) {
    super("duplicate result " + data_name);
  }
}
