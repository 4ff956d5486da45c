package com.telrenor.gisagri.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Campo de texto com máscara de entrada, no formato das máscaras dos formulários:
 * '9' um dígito, 'a' uma letra, '*' uma letra ou dígito, '?' marca o início da parte opcional;
 * qualquer outro caractere é literal. Ex.: "999.999.999-99", "(99) 9999-9999?9", "99/99/9999".
 *
 * O campo é o próprio TextWatcher: a cada mudança o texto é refeito a partir dos caracteres
 * informados, que vão preenchendo as posições da máscara em ordem (os que não cabem na posição
 * são descartados). As posições ainda vazias da parte obrigatória aparecem como espaço
 * (PLACEHOLDER), de modo que o primeiro espaço indica a próxima posição a preencher (é onde o
 * formulário põe o cursor). Por isso um espaço literal da máscara aparece como espaço não
 * separável (LITERAL_SPACE, U+00A0), igual na tela mas diferente de ' '. Ex.: com "99/99/9999",
 * setText("123") dá "12/3 /    "; com "(99) 9999-9999", setText("1") dá "(1 )\u00A0    -    ". Sem
 * nenhum caractere válido o texto fica vazio.
 *
 * Pode ser usado fora da tela só para formatar: new Mask(context, mascara), setText(texto) e
 * getText(false).
 */
public class Mask extends EditText implements TextWatcher {

    public static final char PLACEHOLDER = ' ';
    public static final char LITERAL_SPACE = '\u00A0';

    private static final char DIGIT = '9';
    private static final char LETTER = 'a';
    private static final char ANY = '*';
    private static final char OPTIONAL = '?';

    /** Máscara sem o '?'. */
    private final String template;
    /** Posição (em template) a partir da qual o preenchimento é opcional. */
    private final int optionalFrom;

    private boolean updating = false;

    public Mask(Context context, String mask) {
        super(context);
        String m = mask == null ? "" : mask;
        int optional = m.indexOf(OPTIONAL);
        this.template = m.replace(String.valueOf(OPTIONAL), "");
        this.optionalFrom = optional < 0 ? template.length() : optional;
        addTextChangedListener(this);
    }

    /**
     * removeMask true: só os caracteres informados, sem literais nem espaços (ex.: "12345678901"
     * de um CPF); false: o texto como aparece, com a máscara, os espaços das posições vazias e
     * os espaços literais como U+00A0.
     */
    public String getText(boolean removeMask) {
        String text = getText().toString();
        return removeMask ? extract(text) : text;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (updating) return;
        String formatted = format(extract(s));
        if (!formatted.contentEquals(s)) {
            updating = true;
            try {
                s.replace(0, s.length(), formatted);
            } finally {
                updating = false;
            }
        }
    }

    private static boolean isSlot(char c) {
        return c == DIGIT || c == LETTER || c == ANY;
    }

    private static boolean fits(char slot, char c) {
        switch (slot) {
            case DIGIT:
                return Character.isDigit(c);
            case LETTER:
                return Character.isLetter(c);
            case ANY:
                return Character.isLetterOrDigit(c);
            default:
                return false;
        }
    }

    /**
     * Os caracteres do texto que preenchem as posições da máscara, em ordem. Enquanto o texto
     * coincide com a máscara posição a posição (o texto já formatado), os literais e os espaços
     * das posições vazias são pulados. Depois do primeiro desvio (um caractere inserido ou
     * apagado), espaços são pulados e cada caractere que serve para a próxima posição é usado; os
     * demais (ex.: os literais deslocados) são descartados.
     */
    private String extract(CharSequence text) {
        StringBuilder raw = new StringBuilder();
        int slot = nextSlot(0);
        boolean aligned = true;
        for (int i = 0; i < text.length() && slot >= 0; i++) {
            char c = text.charAt(i);
            if (aligned) {
                if (i >= template.length()) {
                    aligned = false;
                } else if (!isSlot(template.charAt(i))) {
                    if (c == shown(template.charAt(i))) continue;
                    aligned = false;
                } else if (c == PLACEHOLDER) {
                    continue;
                } else if (!fits(template.charAt(i), c)) {
                    aligned = false;
                }
            }
            if (c == PLACEHOLDER || c == LITERAL_SPACE) continue;
            if (fits(template.charAt(slot), c)) {
                raw.append(c);
                slot = nextSlot(slot + 1);
            }
        }
        return raw.toString();
    }

    /** Como um literal da máscara aparece no texto. */
    private static char shown(char literal) {
        return literal == ' ' ? LITERAL_SPACE : literal;
    }

    private int nextSlot(int from) {
        for (int i = from; i < template.length(); i++) {
            if (isSlot(template.charAt(i))) return i;
        }
        return -1;
    }

    /**
     * Aplica a máscara aos caracteres já filtrados por extract.
     */
    private String format(String raw) {
        if (raw.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char t = template.charAt(i);
            boolean remaining = next < raw.length();
            if (!remaining && i >= optionalFrom) break;
            if (isSlot(t)) {
                out.append(remaining ? raw.charAt(next++) : PLACEHOLDER);
            } else {
                out.append(shown(t));
            }
        }
        return out.toString();
    }
}
