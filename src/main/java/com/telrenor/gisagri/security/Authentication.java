/*
 * Checks user credentials either offline against the locally stored user or online by posting them
 * to a configured login URL, and records the signed-in user for the application. offlineLogin
 * throws an Exception carrying a localized message when the login is unknown or the password does
 * not match.
 */
package com.telrenor.gisagri.security;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.UsuarioDAO;
import com.telrenor.gisagri.models.Usuario;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.RestConnectionManager;
import com.telrenor.gisagri.utils.Seguranca;

import org.json.JSONObject;

public class Authentication {

    public static Usuario offlineLogin(String inputLogin, String inputPassword, boolean isEncriptedPassword) throws Exception {

        Usuario usuario;

        UsuarioDAO userDAO = new UsuarioDAO();
        usuario = userDAO.getUsuarioByLogin(inputLogin);

        if (usuario == null) {
            throw new Exception(GISagriApplication.getAppContext()
                    .getString(R.string.lgn_msg_usu_ncad));
        }
        String criptPass  = null;
        // When the caller passes the already encrypted form it is compared as given; otherwise it
        // is first encrypted with Seguranca.criptografaSenha so it can match the stored value, and
        // a null result counts as a mismatch.
        if(isEncriptedPassword){
            criptPass = inputPassword;
        }else{
            criptPass = Seguranca.criptografaSenha(inputPassword);
        }

        if (criptPass == null || !criptPass.equals(usuario.getSenha())) {
            throw new Exception(GISagriApplication.getAppContext()
                    .getString(R.string.lgn_msg_lgn_inv));
        }

        return usuario;
    }

    public void connectedLogin(){

    }

    public static void connectedLogin(String login, String password, ParameterRunnable successLoginCallback, ParameterRunnable failCallback ) throws Exception {
        // The target URL comes from the API preference "UrlLogin"; the response is handled through
        // the two callbacks handed to RestConnectionManager.POSTasync, not returned from this
        // method.
        String urlLogin = PreferenceManager.getInstance().getApiPreferences("UrlLogin");


        JSONObject jsonParam = new JSONObject();
        jsonParam.accumulate("login", login);
        jsonParam.accumulate("password", password);
        RestConnectionManager.POSTasync( successLoginCallback, failCallback, jsonParam, urlLogin);
    }

    public static void setCurrentApplicationUser(Usuario usuario, String encriptedPassword){
        // Double-brace initialization builds an anonymous Usuario subclass copying only code,
        // login, name and management unit, with the given encrypted password in place of usuario's
        // own.
        Usuario currentUser = new Usuario(){{
            setCdUsuario(usuario.getCdUsuario());
            setLogin(usuario.getLogin());
            setNome(usuario.getNome());
            setSenha(encriptedPassword);
            setCdUnidadeGestao(usuario.getCdUnidadeGestao());
        }};

        GISagriApplication.setLoggedUser(currentUser);

    }
}
