/*
 * Chooses default area and distance units and converts between abbreviations, ESRI unit codes and
 * UnidadeMedida value objects. A default comes from the stored preference, or, for area only, the
 * logged user's AREA_UNIT setting, or else the device locale. Because the locale fallback always
 * gives a unit, both default getters never return null. Names and abbreviations come from app
 * string resources, so abbreviation matching follows the app's current language. Each factory
 * method builds a new instance, so units should be compared by abbreviation or code, not by
 * identity.
 */
package com.telrenor.gisagri.utils;

import com.esri.core.geometry.Unit;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.UserPreferenceDAO;
import com.telrenor.gisagri.models.UserPreference;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class UnidadeMedidaUtils {

    /**
     * Uses the PREF_UNIDADE_AREA value unless it is null or UM_LOCAL; an unknown abbreviation
     * falls back to the locale. For null or UM_LOCAL it first tries the logged user's stored area
     * unit, matched by its ESRI abbreviation, then the locale. For example, UM_LOCAL with no
     * AREA_UNIT preference on a US locale gives Acre.
     */
    public static UnidadeMedida getUnidadeAreaPadrao() {
        String unidMedidaValue = PreferenceManager.getInstance().getUserPreferences("PREF_UNIDADE_AREA");
        UnidadeMedida unidadeMedida;
        if(unidMedidaValue != null && !unidMedidaValue.equals("UM_LOCAL")) {
            unidadeMedida = getUnidadeMedidaByAbrev(unidMedidaValue);

            if(unidadeMedida == null) {
                unidadeMedida = getUnidadeMedidaAreaByCurrentLocale();
            }
        } else {
            Unit usuarioUnit = getUnidadeMedidaAreaUsuario();
            if(usuarioUnit == null){
                unidadeMedida = getUnidadeMedidaAreaByCurrentLocale();
            } else {
                unidadeMedida = getUnidadeMedidaByAbrev(usuarioUnit.getAbbreviation());
                if(unidadeMedida == null) {
                    unidadeMedida = getUnidadeMedidaAreaByCurrentLocale();
                }
            }
        }

        return unidadeMedida;
    }

    /**
     * Same as the area lookup but without the stored user unit: null or UM_LOCAL goes straight to
     * the locale, so a BR locale gives Metro.
     */
    public static UnidadeMedida getUnidadeDistanciaPadrao() {
        String unidMedidaValue = PreferenceManager.getInstance().getUserPreferences("PREF_UNIDADE_DISTANCIA");
        UnidadeMedida unidadeMedida;

        if(unidMedidaValue != null && !unidMedidaValue.equals("UM_LOCAL")) {
            unidadeMedida = getUnidadeMedidaByAbrev(unidMedidaValue);

            if(unidadeMedida == null) {
                unidadeMedida = getUnidadeMedidaDistanciaByCurrentLocale();
            }
        } else {
            unidadeMedida = getUnidadeMedidaDistanciaByCurrentLocale();
        }

        return unidadeMedida;
    }

    /**
     * Matches case-insensitively against the localized abbreviations, which include two for square
     * metre, plus the fixed ACUS and UM_LOCAL. The first match wins, and null is returned when
     * none match. abrev must not be null, since it is dereferenced.
     */
    public static UnidadeMedida getUnidadeMedidaByAbrev(String abrev) {
        if(abrev.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_metro_quadrado)) ||
           abrev.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_metro_quadrado_2))) {
            return MetroQuadrado();
        } else if(abrev.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_km_quadrado))) {
            return QuilometroQuadrado();
        } else if(abrev.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_hectare))) {
            return Hectare();
        } else if(abrev.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_acre))) {
            return Acre();
        } else if(abrev.equalsIgnoreCase("ACUS")) {
            return Acre();
        } else if(abrev.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_metro))) {
            return Metro();
        } else if(abrev.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_km))) {
            return Quilometro();
        } else if (abrev.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_milha))) {
            return Milha();
        } else if(abrev.equalsIgnoreCase("UM_LOCAL")) {
            return DescritivoPadraoLocal();
        }

        return null;
    }

    /**
     * Reverses the factory codes. 109402 and 109403 both give Acre, whose object carries 109403.
     * Code 0 from DescritivoPadraoLocal is not mapped, so it returns null.
     */
    public static UnidadeMedida getUnidadeMedidaByESRICode(int esriCode) {
        if(esriCode == 109404) {
            return MetroQuadrado();
        } else if(esriCode == 109414) {
            return QuilometroQuadrado();
        } else if(esriCode == 109401) {
            return Hectare();
        } else if(esriCode == 109402) {
            return Acre();
        } else if(esriCode == 109403) {
            return Acre();
        } else if(esriCode == 9001) {
            return Metro();
        } else if(esriCode == 9036) {
            return Quilometro();
        } else if (esriCode == 9035) {
            return Milha();
        }

        return null;
    }

    public static UnidadeMedida getUnidadeMedidaAreaByCurrentLocale() {
        Locale currentLocale = Locale.getDefault();

        // Only a US country code changes the result; the listed codes and any other code,
        // including an empty country, give Hectare.
        switch (currentLocale.getCountry().toUpperCase()) {
            case "BR":
            case "PT":
            case "UY":
            case "CN":
                return Hectare();
            case "US":
                return Acre();
            default:
                return Hectare();
        }
    }

    public static UnidadeMedida getUnidadeMedidaDistanciaByCurrentLocale() {
        Locale currentLocale = Locale.getDefault();

        // Only US yields Milha; every other country code yields Metro.
        switch (currentLocale.getCountry().toUpperCase()) {
            case "BR":
            case "PT":
            case "UY":
            case "CN":
                return Metro();
            case "US":
                return Milha();
            default:
                return Metro();
        }
    }

    /**
     * Returns a new list ordered square metre, square kilometre, hectare, acre; the UM_LOCAL entry
     * is not included.
     */
    public static List<UnidadeMedida> getAllUnidadesArea() {
        List<UnidadeMedida> unidadesMedida = new LinkedList<>();

        unidadesMedida.add(MetroQuadrado());
        unidadesMedida.add(QuilometroQuadrado());
        unidadesMedida.add(Hectare());
        unidadesMedida.add(Acre());

        return unidadesMedida;
    }

    /**
     * New list ordered metre, kilometre, mile.
     */
    public static List<UnidadeMedida> getAllUnidadesDistancia() {
        List<UnidadeMedida> unidadesMedida = new LinkedList<>();

        unidadesMedida.add(Metro());
        unidadesMedida.add(Quilometro());
        unidadesMedida.add(Milha());

        return unidadesMedida;
    }

    public static UnidadeMedida MetroQuadrado() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_metro_quadrado),
                getString(R.string.txt_abrev_unidade_medida_metro_quadrado),
                109404);
    }

    public static UnidadeMedida QuilometroQuadrado() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_km_quadrado),
                getString(R.string.txt_abrev_unidade_medida_km_quadrado),
                109414);
    }

    public static UnidadeMedida Hectare() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_hectare),
                getString(R.string.txt_abrev_unidade_medida_hectare),
                109401);
    }

    public static UnidadeMedida Acre() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_acre),
                getString(R.string.txt_abrev_unidade_medida_acre),
                109403);
    }

    public static UnidadeMedida Metro() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_metro),
                getString(R.string.txt_abrev_unidade_medida_metro),
                9001);
    }

    public static UnidadeMedida Quilometro() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_km),
                getString(R.string.txt_abrev_unidade_medida_km),
                9036);
    }

    public static UnidadeMedida Milha() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_milha),
                getString(R.string.txt_abrev_unidade_medida_milha),
                9035);
    }

    /**
     * Carries the UM_LOCAL marker, which the default getters read as "use the user or locale
     * unit", and code 0, which getUnidadeMedidaByESRICode does not map back.
     */
    public static UnidadeMedida DescritivoPadraoLocal() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_local),
                "UM_LOCAL",
                0);
    }

    /**
     * Mutable holder pairing a display name and abbreviation with an ESRI unit code.
     */
    public static class UnidadeMedida {
        private String name;
        private String abrev;
        /**
         * Passed to Unit.create by getUnit.
         */
        private int    estiUnitCode;

        public UnidadeMedida(String name, String abrev, int estiUnitCode) {
            this.name = name;
            this.abrev = abrev;
            this.estiUnitCode = estiUnitCode;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAbrev() {
            return abrev;
        }

        public void setAbrev(String abrev) {
            this.abrev = abrev;
        }

        public int getEstiUnitCode() {
            return estiUnitCode;
        }

        public void setEstiUnitCode(int estiUnitCode) {
            this.estiUnitCode = estiUnitCode;
        }

        /**
         * Builds a new ESRI Unit from the code on each call.
         */
        public Unit getUnit(){
            return Unit.create(estiUnitCode);
        }
    }

    /**
     * Orders by name, ignoring case, with null names first; the options themselves must be
     * non-null.
     */
    public static Comparator<UnidadeMedida> getComparator() {
        return new Comparator<UnidadeMedida>() {
            @Override
            public int compare(UnidadeMedida option1, UnidadeMedida option2) {

                return UnidadeMedidaUtils.nullSafeStringComparator(option1.getName(), option2.getName());
            }
        };
    }

    // Null values sort before non-null ones
    private static int nullSafeStringComparator(String one, String two) {
        // XOR is true when exactly one value is null; for example, (null, "Acre") returns -1 and
        // ("Acre", null) returns 1.
        if (one == null ^ two == null) {
            return (one == null) ? -1 : 1;
        }
        if (one == null && two == null) {
            return 0;
        }
        // Both are non-null here; "acre" and "Acre" compare equal.
        return one.compareToIgnoreCase(two);
    }

    /**
     * Returns the Unit of the logged user's first AREA_UNIT preference. It returns null when there
     * is none or the lookup throws; the error is logged, and the caller falls back to the locale.
     */
    private static Unit getUnidadeMedidaAreaUsuario() {
        Unit unit = null;
        try {
            List<UserPreference> userPreferences = new UserPreferenceDAO().getLoggedUserPreference();

            for (UserPreference userPreference : userPreferences) {
                if(userPreference.getPreferenceKey().equals("AREA_UNIT")) {
                    unit = userPreference.getUnit();
                    break;
                }
            }
        } catch (Exception ex) {
            ExceptionManager.manageException("UnidadeMedidaUtils", "getUnidadeMedidaAreaUsuario", ex);
        }

        return unit;
    }

    /**
     * Resolves resources through the application context, so labels follow the app's configuration
     * at call time.
     */
    private static String getString(int resId) {
        return GISagriApplication.getAppContext().getString(resId);
    }
}
