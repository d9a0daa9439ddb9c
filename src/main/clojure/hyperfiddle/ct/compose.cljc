(ns ^{:doc "Compose \u2014 the composition of two functors is a functor.
   https://hackage.haskell.org/package/base/docs/Data-Functor-Compose.html

   In Haskell: newtype Compose f g a = Compose { getCompose :: f (g a) }

   Context: pure for Compose f g needs both contexts; bind ap/*context* with
   (ap/with-context (->ComposeCtx f-token g-token) ...)."}
  hyperfiddle.ct.compose
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative fapply liftA2 pure]]))

(deftype Compose [fga]
  Object
  (toString [_] (str "#" `Compose [fga]))
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash `Compose) (hash fga)))
  (equals [_ other] (and (instance? Compose other) (= fga (.-fga ^Compose other))))

  Functor
  ;; fmap f (Compose x) = Compose (fmap (fmap f) x)
  (-fmap [_ f] (Compose. (fmap (fmap f) fga)))

  Applicative
  ;; Compose f <*> Compose x = Compose (liftA2 (<*>) f x)
  (-fapply [_ fa] (Compose. (liftA2 fapply fga (.-fga ^Compose fa)))))

(defmethod print-method Compose [^Compose v ^java.io.Writer w] (.write w (.toString v)) nil)

(defn getCompose
  "getCompose :: Compose f g a -> f (g a)"
  [^Compose c] (.-fga c))

;; The applicative context of Compose f g: the outer and inner context tokens.
(defrecord ComposeCtx [f g])

;; pure a = Compose (pure (pure a))
(defmethod ap/-pure ComposeCtx [a]
  (let [{:keys [f g]} ap/*context-value*]
    (->Compose (binding [ap/*context* f]
                 (pure (binding [ap/*context* g] (pure a)))))))
