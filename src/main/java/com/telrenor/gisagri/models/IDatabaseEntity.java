package com.telrenor.gisagri.models;

import java.io.Serializable;

/**
 * Interface para identificar os model's de banco de dados
 */
public interface IDatabaseEntity extends Serializable {
}
