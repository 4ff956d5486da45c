package com.telrenor.gisagri.models.Preferences;

import java.util.List;

/**
 * Uma preferência do usuário que se escolhe numa lista: key é a chave da preferência, description
 * o título mostrado e options as escolhas possíveis.
 */
public class PreferenceItem {
    private String key, description;
    private List<PreferenceOption> options;

    public PreferenceItem(String aKey, String aDescription, List<PreferenceOption> aOptions) {
        key = aKey;
        description = aDescription;
        options = aOptions;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String aKey) {
        key = aKey;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String aDescription) {
        description = aDescription;
    }

    public List<PreferenceOption> getOptions() {
        return options;
    }

    public void setOptions(List<PreferenceOption> aOptions) {
        options = aOptions;
    }

    /**
     * Os nomes das opções, na mesma ordem de getOptions, para a lista de escolha única. Sem opções,
     * um array vazio.
     */
    public CharSequence[] getOptionsAsText() {
        if (options == null) {
            return new CharSequence[0];
        }
        CharSequence[] texts = new CharSequence[options.size()];
        for (int i = 0; i < options.size(); i++) {
            texts[i] = options.get(i).getName();
        }
        return texts;
    }
}
