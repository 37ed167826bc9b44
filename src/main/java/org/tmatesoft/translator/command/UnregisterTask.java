package org.tmatesoft.translator.command;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.crypto.LicenseStore;
import org.tmatesoft.translator.crypto.RegistryUrl;
import org.tmatesoft.translator.crypto.RepositoryLicense;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.RepositoryUuid;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Снимает регистрацию репозитория: ключ удаляется из настроек репозитория
 * и из всех найденных хранилищ лицензий, после чего удаляется файл регистрации.
 *
 * @see RegistrationAction
 * @see UnregisterCommand
 */
public class UnregisterTask extends RegistrationAction {  

  /**
   * Receives the final report of the unregistration. initialize() replaces null with
   * ErrorListener.EMPTY, so unregister() can call it without a null check.
   */
  private ErrorListener registration;
  
/**
 * Конструктор из {@link AbstractRepository репозитория}.
 * 
 * @param repository          представление репозитория
 */
  public UnregisterTask(@NotNull AbstractRepository repository) {
    super(repository);
  }
  
  /**
   * Returns this typed as UnregisterTask, so setters chain without casts. self() delegates here.
   */
  protected UnregisterTask self2() {
    return this;
  }
  
  public ErrorListener getRegistration() {
    return registration;
  }
  
  public UnregisterTask setRegistration(ErrorListener registration) {
    this.registration = registration;
    return self2();
  }
  
  /**
   * validateRegistration() is overridden to call this method, so the parent's version is called
   * directly here; calling validateRegistration() instead would recurse. The listener is filled in
   * before the parent runs.
   */
  protected UnregisterTask initialize() throws TranslatorException {
    if (getRegistration() == null) {
      setRegistration(ErrorListener.EMPTY);
    }
    return (UnregisterTask) super.validateRegistration();
  }
  
  /**
   * The registration file is deleted only after unregister() returns normally. Any exception from
   * it leaves the file in place.
   */
  public void execute() throws TranslatorException {
    initialize();
    
    unregister();
    deleteRegistrationFile();
  }
  
/**
 * Снимает регистрацию ключа в настройках репозитория и во всех
 * хранилищах лицензий, где репозиторий зарегистрирован.
 * 
 * @throws TranslatorException если продукт не установлен, ключ недействителен
 *                             или хранилище недоступно для изменения
 */
  public void unregister() throws TranslatorException {    
    // Refuses to run until the product is installed in the repository.
    if (!getRepository().hasFileThree()) {
      throw CommandException.create("%s is not yet installed at '%s'", 
          ProductVersion.getInstance().getProgramName(), getRepositoryRoot());
    }
    
    String key = getRegistrationKey().getKeyId();    
    if (key == null) {
      throw TranslatorError.create("Invalid registration key.");
    }

    RegistrationSettings settings = getRepository().loadSettingsFully();

    // Falls back to createConfig() when the settings hold no uuid, so every store below is queried
    // with a non-null uuid.
    RepositoryUuid uuid = settings.getRevision();
    if (uuid == null) {
      uuid = getRepository().createConfig();
    }

    // Read before the key is removed from the settings below. These values go to the listener at
    // the end.
    int maxRevision = settings.getMaxRevision(key);
    int limit = settings.getLimit(key);    

    // проверяем основное хранилище, переопределённое и все указанные в настройках
    List stores = new ArrayList();
    
    // Stores are checked in this order: the default registry, the optional override, then every
    // reference from the settings. A registry listed twice is opened twice.
    stores.add(getConfig().createRepositoryRoot(getConfig().getSystemLocation()));
    
    RegistryUrl registry = getConfig().getUserLocation();
    if (registry != null) {
      stores.add(getConfig().createRepositoryRoot(registry));
    }
    
    for (RegistryUrl reference : (List<RegistryUrl>) settings.getReferences()) {
      stores.add(getConfig().createRepositoryRoot(reference));
    }
    
    // Two passes. The first loop checks every store and collects matches. Removal (delete,
    // clearRepository, commit) runs only after all stores passed, so one store failing the
    // permission check throws before any removal.
    List repos = new ArrayList();
    
    List licenses = new ArrayList();

    for (LicenseStore store : (List<LicenseStore>) stores) {
      RegistrationSettings config = store.openRepository(uuid);
      
      config.clear();
      
      // A registered entry without store data cannot be changed, so the whole operation fails.
      if (config.isRegistered()) {
        if (!config.hasStoreData()) {
          throw buildPermissionError();
        }
        
        repos.add(config);
      }
      
      RepositoryLicense license = store.openLicense(key);
      
      license.save();
      
      if (license.isRegistered(uuid)) {
        if (!license.exists()) {
          throw buildPermissionError();
        }
        licenses.add(license);
      }
    }
    
    for (RegistrationSettings config : (List<RegistrationSettings>) repos) {
      config.addRemote(key);
      config.delete();
    }
    
    for (RepositoryLicense license : (List<RepositoryLicense>) licenses) {
      license.clearRepository(uuid);
      license.commit();
    }
    
    settings.addRemote(key);
    settings.delete();
    
    getRepository().loadSettingsFully();
    
    // Reports the key together with the revision and limit values read before removal.
    getRegistration().onUnregistered(getRegistrationKey(), maxRevision, limit);
  }

  /**
   * A failure to delete the file is only logged, because the key has already been removed by then.
   */
  private void deleteRegistrationFile() {
    try {
      SVNFileUtil.deleteFile(getRepositoryUrl().getRegistrationKeyFile());
    } catch (SVNException e) {
      AppLogger.getLogger().info(e);
    }
  }
  
  @Override
  protected RegistrationAction validateRegistration() throws TranslatorException {
    return initialize();
  }
  
  @Override
  protected RegistrationAction self() {
    return self2();
  }
}
