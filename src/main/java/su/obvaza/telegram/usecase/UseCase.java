package su.obvaza.telegram.usecase;

// Маркерный интерфейс: ничего не реализует, только помечает наследников как юзкейсы
public interface UseCase {
}
