package com.telrenor.gisagri.models.GISagriLink;

/**
 * Resultado devolvido ao app chamador como JSON (Gson): success, code (motivo) e message. message
 * é um texto, ou o dado devolvido (por exemplo a lista de valores selecionados no mapa); o Gson o
 * escreve pelo tipo real do objeto.
 */
public class GISagriLinkReturn {
    private boolean success;
    private String code;
    private Object message;

    public GISagriLinkReturn(boolean success, String code, Object message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }
}
